package cx.d1.pushsdk.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The stored categories: their version and their list as JSON.
 */
@Entity
internal data class Category(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val version: Long?,
    val categories: String?
)
