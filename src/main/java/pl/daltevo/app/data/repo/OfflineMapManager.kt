/*
 * Keeps one offline basemap file in app storage and exposes its status as a StateFlow. download
 * streams it to a .part file with percent progress, renames it into place, runs
 * offlineRouter.download() and rereads the disk; exceptions delete the partial file and publish
 * Error.
 */
package pl.daltevo.app.data.repo

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the PMTiles basemap for offline rendering, tracking progress for the UI.
 */
@Singleton
class OfflineMapManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val http: OkHttpClient,
    private val offlineRouter: OfflineRouter,
) {
    /**
     * Starts from what is already on disk, so a previous download shows as Ready at once.
     */
    private val _state = MutableStateFlow(currentState())
    val state: StateFlow<OfflineMapState> = _state.asStateFlow()

    val file: File get() = File(context.filesDir, "dolnoslaskie.pmtiles")

    private fun currentState(): OfflineMapState =
        if (file.exists() && file.length() > 0) OfflineMapState.Ready(file.length() / 1_000_000)
        else OfflineMapState.Missing

    suspend fun download() = withContext(Dispatchers.IO) {
        val url = (System.getProperty("rower.host") ?: "https://tiles.example") + "/offline/dolnoslaskie.pmtiles"
        // Writing to a separate part file keeps a failed download from replacing an existing map.
        val tmp = File(context.filesDir, "dolnoslaskie.pmtiles.part")
        try {
            _state.value = OfflineMapState.Downloading(0)
            val resp = http.newCall(Request.Builder().url(url).build()).execute()
            if (!resp.isSuccessful) {
                _state.value = OfflineMapState.Error("HTTP ${resp.code}")
                return@withContext
            }
            // contentLength is -1 when the server sends no length; progress then stays at 0 until
            // the end.
            val total = resp.body?.contentLength() ?: -1L
            resp.body!!.byteStream().use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(256 * 1024)
                    var done = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (total > 0) {
                            // Example: 50_000_000 of 200_000_000 bytes gives 25.
                            _state.value = OfflineMapState.Downloading((done * 100 / total).toInt())
                        }
                    }
                }
            }
            tmp.renameTo(file)
            // Runs after the map rename; if it throws, state becomes Error even though the map
            // file stays.
            offlineRouter.download()
            _state.value = currentState()
        } catch (e: Exception) {
            tmp.delete()
            _state.value = OfflineMapState.Error(e.message ?: "błąd pobierania")
        }
    }

    fun delete() {
        file.delete()
        _state.value = currentState()
    }
}
