/*
 * Room queries for saved routes: insert-or-replace, newest-first listing, lookup and delete by id.
 */
package pl.daltevo.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SavedRouteDao {
    /**
     * A row with an existing primary key is overwritten instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(route: SavedRouteEntity)

    /**
     * Re-emits on table changes.
     */
    @Query("SELECT * FROM saved_routes ORDER BY savedAt DESC")
    fun all(): Flow<List<SavedRouteEntity>>

    /**
     * Null when the table is empty.
     */
    @Query("SELECT * FROM saved_routes ORDER BY savedAt DESC LIMIT 1")
    suspend fun latest(): SavedRouteEntity?

    @Query("SELECT * FROM saved_routes WHERE id = :id")
    suspend fun byId(id: String): SavedRouteEntity?

    @Query("DELETE FROM saved_routes WHERE id = :id")
    suspend fun delete(id: String)
}
