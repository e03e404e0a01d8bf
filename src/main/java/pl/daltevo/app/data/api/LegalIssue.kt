package pl.daltevo.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Odcinek trasy z ograniczeniem prawnym (np. zakaz wjazdu rowerów). */
@Serializable
data class LegalIssue(
    val title: String,
    val description: String,
    @SerialName("from_km") val fromKm: Double? = null,
    @SerialName("to_km") val toKm: Double? = null,
)
