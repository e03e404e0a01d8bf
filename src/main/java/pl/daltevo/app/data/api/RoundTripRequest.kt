/*
 * Serializable body for the roundtrip endpoint, mapping snake_case JSON names onto Kotlin
 * properties.
 */
package pl.daltevo.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only start and dystansKm have no defaults, so callers must supply them.
 */
@Serializable
data class RoundTripRequest(
    val start: Waypoint,
    @SerialName("dystans_km") val dystansKm: Double,
    val profile: String = "gravel-pl",
    @SerialName("avoid_paved") val avoidPaved: Boolean? = null,
    @SerialName("max_slope") val maxSlope: Double? = null,
    @SerialName("via_poi") val viaPoi: String? = null,
)
