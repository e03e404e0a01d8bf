/*
 * Immutable snapshot of the route planner: waypoints, profile settings, the computed route, status
 * flags, navigation progress and map layer toggles. The defaults describe an empty, idle planner.
 */
package pl.daltevo.app.ui.planner

import pl.daltevo.app.data.api.RouteResponse
import pl.daltevo.app.data.api.Waypoint

/**
 * Nullable fields default to null, meaning no value is set yet.
 */
data class PlannerState(
    val waypoints: List<Waypoint> = emptyList(),
    val settings: ProfileSettings = ProfileSettings(),
    val route: RouteResponse? = null,
    val loading: Boolean = false,
    val offline: Boolean = false,
    val offlineComputed: Boolean = false,
    val error: String? = null,
    val navigating: Boolean = false,
    val remainingM: Double? = null,
    val offRoute: Boolean = false,
    val nextTurnText: String? = null,
    val nextTurnDistM: Int? = null,
    val editingWaypoint: Int? = null,
    val showSurfaces: Boolean = false,
    val showPois: Boolean = false,
)
