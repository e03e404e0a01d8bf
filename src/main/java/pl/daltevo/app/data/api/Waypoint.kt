/*
 * Latitude and longitude pair; decoding fails if either field is absent.
 */
package pl.daltevo.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Waypoint(
    val lat: Double,
    val lon: Double
)
