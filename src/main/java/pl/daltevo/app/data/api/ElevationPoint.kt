/*
 * Serializable JSON record of an idx with an optional ele, which is null when the key is missing.
 */
package pl.daltevo.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ElevationPoint(
    val idx: Int,
    val ele: Double? = null,
)
