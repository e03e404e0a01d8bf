package pl.daltevo.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A route saved on the device so it can be reopened offline. */
@Entity(tableName = "saved_routes")
data class SavedRouteEntity(
    @PrimaryKey val id: String,
    val name: String,
    val distanceM: Int,
    val ascendM: Int,
    val profile: String,
    val savedAt: Long,
    val responseJson: String, // full RouteResponse serialized
)
