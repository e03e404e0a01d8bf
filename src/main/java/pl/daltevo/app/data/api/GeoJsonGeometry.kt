package pl.daltevo.app.data.api

import kotlinx.serialization.Serializable

/** GeoJSON geometry; coordinates as [lon, lat] or [lon, lat, ele]. */
@Serializable
data class GeoJsonGeometry(
    val type: String,
    val coordinates: List<List<Double>>,
)
