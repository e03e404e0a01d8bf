/*
 * Models a report's location, class and device hash for kotlinx serialization.
 */
package pl.daltevo.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only osmId has a default, so every other field must be supplied.
 */
@Serializable
data class ReportRequest(
    @SerialName("osm_id") val osmId: Long? = null,
    val lat: Double,
    val lon: Double,
    @SerialName("zgloszona_klasa") val zgloszonaKlasa: String,
    @SerialName("device_hash") val deviceHash: String,
)
