/*
 * Describes a warning over a kilometre span of a route.
 */
package pl.daltevo.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing type, danger_score and estimated keys take their defaults, but from_km, to_km and
 * description must be present or decoding fails.
 */
@Serializable
data class RouteWarning(
    val type: String = "danger",
    @SerialName("from_km") val fromKm: Double,
    @SerialName("to_km") val toKm: Double,
    @SerialName("danger_score") val dangerScore: Int? = null,
    val description: String,
    val estimated: Boolean = false,
)
