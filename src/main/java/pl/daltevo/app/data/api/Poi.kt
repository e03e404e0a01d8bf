/*
 * Serializable point record: JSON key at_km maps to atKm, while name, sponsored and description
 * may be omitted.
 */
package pl.daltevo.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Poi(
    val kind: String,
    val name: String? = null,
    @SerialName("at_km") val atKm: Double,
    val sponsored: Boolean = false,
    val description: String? = null,
)
