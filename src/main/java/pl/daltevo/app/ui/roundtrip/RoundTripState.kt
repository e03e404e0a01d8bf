package pl.daltevo.app.ui.roundtrip

import pl.daltevo.app.data.api.RouteResponse
import pl.daltevo.app.data.api.Waypoint

/**
 * Stan generatora rundy: punkt startowy, dystans, profil.
 */
data class RoundTripState(
    val start: Waypoint? = null,
    /** Tryb via=viewpoint — domyślnie włączony. */
    val viaViewpoint: Boolean = true,
    val dystansKm: Float = 50f,
    val profile: String = "gravel-pl",
    val route: RouteResponse? = null,
    val loading: Boolean = false,
    val offline: Boolean = false,
)
