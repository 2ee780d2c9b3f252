/*
 * Declares the SDK's Room database with its two tables and their DAOs. The converter turns each
 * event's model into JSON text and back, so an Event row keeps its whole model in one string
 * column.
 */
package cx.d1.pushsdk.local.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import cx.d1.pushsdk.helper.fromModelToString
import cx.d1.pushsdk.helper.transformToModel
import cx.d1.pushsdk.infra.model.D1PushSdkModel
import cx.d1.pushsdk.local.dao.CategoryDao
import cx.d1.pushsdk.local.dao.EventDao
import cx.d1.pushsdk.local.entity.Category
import cx.d1.pushsdk.local.entity.Event

/**
 * With exportSchema false no schema file is written; any change to either entity needs a higher
 * version and a migration, or Room fails when it opens the database.
 */
@Database(entities = [Event::class, Category::class], version = 1, exportSchema = false)
@TypeConverters(D1PushSdkConverters::class)
internal abstract class D1PushSdkDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao

    abstract fun categoryDao(): CategoryDao
}

/**
 * Stores an event's model as its JSON.
 */
internal class D1PushSdkConverters {
    @TypeConverter
    fun fromModel(model: D1PushSdkModel): String = model.fromModelToString()

    @TypeConverter
    fun toModel(json: String): D1PushSdkModel = json.transformToModel()
}
