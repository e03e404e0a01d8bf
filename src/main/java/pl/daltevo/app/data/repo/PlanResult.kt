/*
 * Three route-plan outcomes, each carrying a RouteResponse; only Offline's may be null, when no
 * saved route exists.
 */
package pl.daltevo.app.data.repo

import pl.daltevo.app.data.api.RouteResponse

sealed interface PlanResult {
    data class Online(val route: RouteResponse) : PlanResult
    data class OfflineComputed(val route: RouteResponse) : PlanResult
    data class Offline(val lastSaved: RouteResponse?) : PlanResult
}
