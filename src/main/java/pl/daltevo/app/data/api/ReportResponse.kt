/*
 * Holds an ok flag and an osm_id that defaults to null when absent.
 */
package pl.daltevo.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReportResponse(
    val ok: Boolean,
    @SerialName("osm_id") val osmId: Long? = null,
)
