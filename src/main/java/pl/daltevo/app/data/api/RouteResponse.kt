/*
 * Holds a route returned as JSON and decoded through kotlinx.serialization, with snake_case keys
 * mapped to camelCase properties by SerialName.
 */
package pl.daltevo.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from the JSON and then take those values; id, geometry,
 * distance_m, ascend_m, time_s, surfaces_pct and elevation have no default, so decoding fails when
 * any of them is absent.
 */
@Serializable
data class RouteResponse(
    val id: String,
    val geometry: GeoJsonGeometry,
    @SerialName("distance_m") val distanceM: Int,
    @SerialName("ascend_m") val ascendM: Int,
    @SerialName("time_s") val timeS: Int,
    val profile: String = "gravel-pl",
    @SerialName("avoid_paved") val avoidPaved: Boolean? = null,
    @SerialName("surfaces_pct") val surfacesPct: Map<String, Double>,
    val elevation: List<ElevationPoint>,
    val warnings: List<RouteWarning> = emptyList(),
    @SerialName("turn_instructions") val turnInstructions: List<TurnInstruction> = emptyList(),
    @SerialName("legal_issues") val legalIssues: List<LegalIssue> = emptyList(),
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("loop_overlap_pct") val loopOverlapPct: Double? = null,
    val pois: List<Poi> = emptyList(),
)
