/*
 * Sealed set of four offline-map states, so a `when` over them can be exhaustive without an else
 * branch.
 */
package pl.daltevo.app.data.repo

sealed interface OfflineMapState {
    data object Missing : OfflineMapState
    data class Downloading(val progressPct: Int) : OfflineMapState
    data class Ready(val sizeMb: Long) : OfflineMapState
    data class Error(val message: String) : OfflineMapState
}
