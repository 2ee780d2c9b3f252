/*
 * Room access to the Category table with no update, so swapping the stored categories means
 * emptying the table and then inserting the new row.
 */
package cx.d1.pushsdk.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import cx.d1.pushsdk.local.entity.Category

@Dao
internal interface CategoryDao {
    @Insert
    fun save(category: Category)

    @Query("SELECT * FROM Category")
    fun getCategory(): List<Category>

    @Query("DELETE FROM Category")
    fun remove()
}
