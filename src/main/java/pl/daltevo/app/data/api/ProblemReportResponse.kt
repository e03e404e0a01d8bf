/*
 * Serializable reply with a single required ok flag; decoding fails if it is missing.
 */
package pl.daltevo.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProblemReportResponse(
    val ok: Boolean,
)
