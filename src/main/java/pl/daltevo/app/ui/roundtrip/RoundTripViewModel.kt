/*
 * Holds the round-trip screen's state and turns user input into a route request. The setters
 * replace an immutable RoundTripState through copy. generate combines that state with the latest
 * saved settings, sets loading, and maps the repository's PlanResult back into state. Saving and
 * problem reports act on the current route, and problemSent keeps a report's outcome until it is
 * cleared.
 */
package pl.daltevo.app.ui.roundtrip

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pl.daltevo.app.data.api.Waypoint
import pl.daltevo.app.data.repo.PlanResult
import pl.daltevo.app.data.repo.RouteRepository
import pl.daltevo.app.data.repo.SettingsStore
import pl.daltevo.app.ui.planner.ProfileSettings

@HiltViewModel
class RoundTripViewModel @Inject constructor(
    private val repo: RouteRepository,
    private val settingsStore: SettingsStore,
) : ViewModel() {

    private val _state = MutableStateFlow(RoundTripState())
    val state: StateFlow<RoundTripState> = _state.asStateFlow()

    /**
     * Last value emitted by settingsStore; generate uses defaults until the first emission
     * arrives.
     */
    var settings = ProfileSettings()
        private set

    init {
        viewModelScope.launch {
            // Collects for the ViewModel's whole life, so each new emission replaces settings and
            // the profile in state.
            settingsStore.settings.collect { saved ->
                settings = saved
                // Domyślny profil z ustawień.
                _state.value = _state.value.copy(profile = saved.profile)
            }
        }
    }

    fun setStart(lat: Double, lon: Double) {
        _state.value = _state.value.copy(start = Waypoint(lat, lon))
    }

    fun setDistance(km: Float) {
        _state.value = _state.value.copy(dystansKm = km)
    }

    fun toggleViewpoint() {
        _state.value = _state.value.copy(viaViewpoint = !_state.value.viaViewpoint)
    }

    fun generate() {
        val s = _state.value
        // Without a start point nothing is requested and loading stays unchanged.
        val start = s.start ?: return
        viewModelScope.launch {
            _state.value = s.copy(loading = true)
            val r = repo.roundTrip(
                start = start,
                dystansKm = s.dystansKm.toDouble(),
                profile = s.profile,
                avoidPaved = settings.avoidPaved,
                maxSlope = settings.maxSlope.toDouble(),
                viaPoi = if (s.viaViewpoint) "viewpoint" else null,
            )
            // Re-reads the current state so edits made during the request are kept; Offline shows
            // lastSaved instead of a fresh route, and both offline results set offline to true.
            _state.value = when (r) {
                is PlanResult.Online ->
                    _state.value.copy(route = r.route, loading = false, offline = false)
                is PlanResult.OfflineComputed ->
                    _state.value.copy(route = r.route, loading = false, offline = true)
                is PlanResult.Offline ->
                    _state.value.copy(route = r.lastSaved, loading = false, offline = true)
            }
        }
    }

    fun saveRoute() {
        val route = _state.value.route ?: return
        // The name uses the first 8 characters of the id, so "abcdef123456" gives "Runda
        // abcdef12".
        viewModelScope.launch { repo.save(route, "Runda ${route.id.take(8)}") }
    }

    /**
     * Null means no outcome to show; otherwise it holds the repository's result.
     */
    private val _problemSent = MutableStateFlow<Boolean?>(null)
    val problemSent: StateFlow<Boolean?> = _problemSent.asStateFlow()

    fun reportProblem(comment: String, screenshot: ByteArray?, deviceHash: String, appVersion: String) {
        // The report is sent even when no route exists, with a null routeId.
        val routeId = _state.value.route?.id
        viewModelScope.launch { _problemSent.value = repo.reportProblem(comment, routeId, screenshot, deviceHash, appVersion) }
    }

    fun clearProblemSent() { _problemSent.value = null }
}
