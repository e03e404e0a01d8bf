/*
 * Room database holding the saved_routes table, stored as rower.db.
 */
package pl.daltevo.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [SavedRouteEntity::class], version = 1, exportSchema = false)
abstract class RowerDatabase : RoomDatabase() {
    abstract fun savedRoutes(): SavedRouteDao

    companion object {
        fun build(context: Context): RowerDatabase =
            Room.databaseBuilder(context, RowerDatabase::class.java, "rower.db")
                .fallbackToDestructiveMigration()
                .build()
    }
}
