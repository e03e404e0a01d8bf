/*
 * Serializable route request: waypoints plus a profile and optional paved-avoidance and slope
 * limits.
 */
package pl.daltevo.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields left at their defaults are omitted when encoding unless the Json instance encodes
 * defaults.
 */
@Serializable
data class RouteRequest(
    val waypoints: List<Waypoint>,
    val profile: String = "gravel-pl",
    @SerialName("avoid_paved") val avoidPaved: Boolean? = null,
    @SerialName("max_slope") val maxSlope: Double? = null,
)
