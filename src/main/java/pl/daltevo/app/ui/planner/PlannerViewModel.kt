/*
 * Keeps the route planner screen's state in one state flow and changes it from map taps, settings
 * and live location. Every waypoint change ends in replan, which cancels any pending plan job,
 * waits 400 ms, asks the repository for a route and stores whichever PlanResult comes back. Stored
 * settings arrive through PlannerSettingsCollector, which writes _state directly. While
 * navigating, onLocation derives remaining distance, the off-route flag and the next turn from the
 * current route. The UI attaches voice from outside, and it may be null.
 */
package pl.daltevo.app.ui.planner

import android.location.Location
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pl.daltevo.app.data.api.Waypoint
import pl.daltevo.app.data.repo.OfflineMapManager
import pl.daltevo.app.data.repo.OfflineMapState
import pl.daltevo.app.data.repo.PlanResult
import pl.daltevo.app.data.repo.RouteRepository
import pl.daltevo.app.data.repo.SettingsStore
import pl.daltevo.app.ui.map.VoiceNavigator
import pl.daltevo.app.ui.map.haversineM
import pl.daltevo.app.ui.map.routeProgress

/** Próg wykrycia zjazdu z trasy w metrach. */
private const val OFF_ROUTE_M = 60.0

/** Formatuje czas przejazdu: [asHours] = „h min", inaczej same minuty. */
fun formatDuration(seconds: Int, asHours: Boolean): String {
    // Adding 30 s rounds to the nearest minute, so 89 s gives 1 min and 90 s gives 2 min. As
    // hours, 3870 s gives 65 min, shown as "1 h 5 min", and under an hour the "0 h" part is left
    // out.
    val totalMin = (seconds + 30) / 60
    if (!asHours) return "$totalMin min"
    val h = totalMin / 60
    val m = totalMin % 60
    return (if (h > 0) "$h h " else "") + "$m min"
}

@HiltViewModel
class PlannerViewModel @Inject constructor(
    private val repo: RouteRepository,
    private val settingsStore: SettingsStore,
    private val offlineMap: OfflineMapManager,
) : ViewModel() {

    /**
     * This is internal so the collector in this package can write it, and each update replaces the
     * whole state with a copy.
     */
    internal val _state = MutableStateFlow(PlannerState())
    val state: StateFlow<PlannerState> = _state.asStateFlow()
    val offlineMapState: StateFlow<OfflineMapState> = offlineMap.state

    fun downloadOfflineMap() = viewModelScope.launch { offlineMap.download() }
    fun deleteOfflineMap() = offlineMap.delete()

    /**
     * The UI sets this and VoiceNavigatorDisposer clears it, and every call goes through ?. so
     * voice output is skipped while it is null.
     */
    var voice: VoiceNavigator? = null

    /**
     * Holds only the latest plan request, and replan and clear cancel it before doing anything
     * else.
     */
    private var planJob: Job? = null
    /**
     * Null means no report outcome is waiting to be shown, and true or false is the result from
     * repo.reportProblem.
     */
    private val _problemSent = MutableStateFlow<Boolean?>(null)
    val problemSent: StateFlow<Boolean?> = _problemSent

    init {
        viewModelScope.launch {
            // Collection runs for the life of viewModelScope.
            settingsStore.settings.collect(PlannerSettingsCollector(this@PlannerViewModel))
        }
    }

    fun addWaypoint(lat: Double, lon: Double) {
        val s = _state.value
        // Tryb edycji (tap na marker) ma pierwszenstwo: tap przesuwa zaznaczony punkt.
        if (s.editingWaypoint != null) {
            moveWaypoint(s.editingWaypoint, lat, lon)
            // This reads _state.value again because moveWaypoint has already replaced it, and
            // copying s here would undo the move.
            _state.value = _state.value.copy(editingWaypoint = null)
            return
        }
        _state.value = s.copy(waypoints = s.waypoints + Waypoint(lat, lon))
        replan()
    }

    /** Tap na marker: wchodzi/wychodzi z trybu edycji (kolejny tap w nowe
     *  miejsce przesuwa ten punkt — bez dlugiego przytrzymania). */
    fun selectWaypoint(index: Int) {
        _state.value = _state.value.copy(
            editingWaypoint = if (_state.value.editingWaypoint == index) null else index,
        )
    }

    /** Usuwa zaznaczony punkt trasy. */
    fun deleteSelectedWaypoint() {
        val i = _state.value.editingWaypoint ?: return
        val wps = _state.value.waypoints.toMutableList()
        // The index is checked against the current list, and edit mode is cleared either way.
        if (i in 0 until wps.size) wps.removeAt(i)
        _state.value = _state.value.copy(waypoints = wps, editingWaypoint = null)
        replan()
    }

    fun toggleSurfaces() { _state.value = _state.value.copy(showSurfaces = !_state.value.showSurfaces) }
    fun togglePois() { _state.value = _state.value.copy(showPois = !_state.value.showPois) }

    fun moveWaypoint(index: Int, lat: Double, lon: Double) {
        val wps = _state.value.waypoints.toMutableList()
        if (index in wps.indices) {
            wps[index] = Waypoint(lat, lon)
            _state.value = _state.value.copy(waypoints = wps)
            replan()
        }
    }

    fun removeLastWaypoint() {
        // On an empty list this stays empty, and replan then clears the route because fewer than
        // two points remain.
        _state.value = _state.value.copy(waypoints = _state.value.waypoints.dropLast(1))
        replan()
    }

    fun clear() {
        // The cancel comes first so a pending plan cannot write a route back into the fresh state,
        // and the settings carry over.
        planJob?.cancel()
        _state.value = PlannerState(settings = _state.value.settings)
    }

    fun updateSettings(settings: ProfileSettings) {
        // The state changes at once and the save runs in the background. When the store emits the
        // same settings back, the collector finds them equal and skips them.
        _state.value = _state.value.copy(settings = settings)
        viewModelScope.launch {
            settingsStore.save(settings)
        }
        replan()
    }

    fun saveCurrentRoute(name: String) {
        val route = _state.value.route ?: return
        viewModelScope.launch { repo.save(route, name) }
    }

    /** Wlacza tryb nawigacji glosowej. */
    fun startNavigation() {
        // Navigation needs a planned route, and the voice navigator is reset before each start.
        if (_state.value.route == null) return
        voice?.reset()
        _state.value = _state.value.copy(navigating = true, offRoute = false, editingWaypoint = null)
    }

    fun stopNavigation() {
        _state.value = _state.value.copy(navigating = false, remainingM = null, offRoute = false)
    }

    /** Zywa lokalizacja: licznik dystansu, off-route flag, anons zakretu. */
    fun onLocation(location: Location) {
        val st = _state.value
        if (!st.navigating) return
        val coords = st.route?.geometry?.coordinates ?: return
        // A fix is ignored, with the state left as it was, when there is no geometry or
        // routeProgress returns null.
        val progress = routeProgress(coords, location) ?: return

        // Nastepny zakret = pierwszy manewr z idx > najblizszego punktu.
        val here = listOf(location.longitude, location.latitude)
        // This scans every coordinate for each fix, and on a tie the earlier index wins.
        var nearest = 0
        var nearestD = Double.MAX_VALUE
        coords.forEachIndexed { i, c ->
            val d = haversineM(here, c)
            if (d < nearestD) { nearestD = d; nearest = i }
        }
        // This takes the first instruction in list order whose point lies past the nearest vertex.
        val next = st.route.turnInstructions.firstOrNull { it.idx > nearest }
        var turnText: String? = null
        var turnDist: Int? = null
        // Checking against coords.size keeps coords[i] in the loop below within range.
        if (next != null && next.idx < coords.size) {
            var d = 0.0
            // This sums the route segments rather than a straight line, so nearest 10 and turn idx
            // 13 add up 10-11, 11-12 and 12-13.
            for (i in (nearest + 1)..next.idx) d += haversineM(coords[i - 1], coords[i])
            turnDist = d.toInt()
            turnText = voice?.commandText(next.command, next.roundaboutExit)
            // Anons zakretu dopiero ponizej 90 m.
            if (turnDist < 90) voice?.announce(next.idx, next.command, next.roundaboutExit, turnDist)
        }
        // The turn fields fall back to null when no turn lies ahead, and a fix 75 m from the route
        // sets offRoute because the limit is 60 m.
        _state.value = st.copy(
            remainingM = progress.remainingM,
            offRoute = progress.distToRouteM > OFF_ROUTE_M,
            nextTurnText = turnText,
            nextTurnDistM = turnDist,
        )
    }

    /**
     * Off-route reroute: nowa trasa od punktu lokalizacji do finalnego celu.
     */
    fun rerouteFrom(location: Location) {
        // Intermediate waypoints are dropped, so only the current position and the last waypoint
        // remain.
        val destination = _state.value.waypoints.lastOrNull() ?: return
        _state.value = _state.value.copy(
            waypoints = listOf(Waypoint(location.latitude, location.longitude), destination),
        )
        replan()
    }

    fun reportProblem(comment: String, screenshot: ByteArray?, deviceHash: String, appVersion: String) {
        // The route id is read before launch, so route changes made during the upload do not
        // affect the report, and it may be null.
        val routeId = _state.value.route?.id
        viewModelScope.launch {
            _problemSent.value = repo.reportProblem(comment, routeId, screenshot, deviceHash, appVersion)
        }
    }

    fun clearProblemSent() { _problemSent.value = null }

    fun reportSurface(klasa: String, deviceHash: String) {
        val coords = _state.value.route?.geometry?.coordinates ?: return
        // This takes the middle vertex by index, so both size 5 and size 4 give index 2, and then
        // passes latitude before longitude.
        val mid = coords[coords.size / 2]
        viewModelScope.launch { repo.reportSurface(mid[1], mid[0], klasa, deviceHash) }
    }

    private fun replan() {
        planJob?.cancel()
        val wps = _state.value.waypoints
        // With fewer than two waypoints nothing is requested and any old route is removed.
        if (wps.size < 2) {
            _state.value = _state.value.copy(route = null, loading = false)
            return
        }
        planJob = viewModelScope.launch {
            // A new tap within 400 ms cancels this job during the delay, before any request is
            // sent.
            delay(400) // debounce tapow na mapie
            _state.value = _state.value.copy(loading = true, error = null)
            val s = _state.value.settings
            // Waypoints and settings are read after the delay, so the request uses the latest
            // values.
            when (val result = repo.plan(_state.value.waypoints, s.profile, s.avoidPaved, s.maxSlope.toDouble())) {
                is PlanResult.Online -> _state.value = _state.value.copy(
                    loading = false, offline = false, offlineComputed = false, route = result.route,
                )
                is PlanResult.OfflineComputed -> _state.value = _state.value.copy(
                    loading = false,
                    offline = true,
                    offlineComputed = true,
                    route = result.route,
                )
                is PlanResult.Offline -> _state.value = _state.value.copy(
                    loading = false, offline = true, offlineComputed = false, route = result.lastSaved,
                )
            }
        }
    }
}
