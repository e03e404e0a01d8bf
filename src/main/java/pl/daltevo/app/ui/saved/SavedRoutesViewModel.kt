/*
 * Hilt view model behind the saved-routes list. It exposes the repository's saved routes as a
 * StateFlow that starts as an empty list and is collected eagerly for the model's lifetime. It
 * runs GPX import, export and delete in viewModelScope, and reports import and export results
 * through caller callbacks.
 */
package pl.daltevo.app.ui.saved

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.InputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.daltevo.app.data.db.SavedRouteEntity
import pl.daltevo.app.data.repo.GpxIo
import pl.daltevo.app.data.repo.RouteRepository

@HiltViewModel
class SavedRoutesViewModel @Inject constructor(
    private val repo: RouteRepository,
) : ViewModel() {

    val routes: StateFlow<List<SavedRouteEntity>> =
        repo.savedRoutes().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Import GPX: parsuje i zapisuje trasę; [onDone] dostaje wynik. */
    fun importGpx(stream: InputStream?, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            val route = withContext(Dispatchers.IO) {
                // A null stream or any failure in parsing becomes null, which leads to
                // onDone(false); use closes the stream once parsing ends.
                runCatching { stream?.use { GpxIo.parse(it) } }.getOrNull()
            }
            // The name drops a leading "gpx-" from the id, e.g. id gpx-abc is saved as "Import
            // abc".
            if (route != null) repo.save(route, "Import ${route.id.removePrefix("gpx-")}")
            onDone(route != null)
        }
    }

    /** GPX z serwera, a gdy serwer trasy nie ma (lub brak sieci) — z zapisanej kopii. */
    fun exportGpx(route: SavedRouteEntity, onBytes: (ByteArray) -> Unit) {
        viewModelScope.launch {
            // Any failure of the server call falls back to a GPX written from the stored route. If
            // that route is also missing, the coroutine ends and onBytes is never called.
            val bytes = runCatching { repo.gpx(route.id) }.getOrNull()
                ?: repo.savedRoute(route.id)?.let { GpxIo.write(it, route.name).toByteArray() }
                ?: return@launch
            onBytes(bytes)
        }
    }

    fun delete(route: SavedRouteEntity) {
        viewModelScope.launch { repo.delete(route.id) }
    }
}
