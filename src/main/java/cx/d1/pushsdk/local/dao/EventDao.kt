/*
 * Room access to unsent events: they are added singly, read all at once, and deleted by handing
 * rows back, which Room matches by primary key.
 */
package cx.d1.pushsdk.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import cx.d1.pushsdk.local.entity.Event

@Dao
internal interface EventDao {
    @Insert
    fun save(event: Event)

    @Query("SELECT * FROM Event")
    fun getEvents(): List<Event>

    @Delete
    fun remove(events: List<Event>)
}
