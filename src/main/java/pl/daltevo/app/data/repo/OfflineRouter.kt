/*
 * Downloads BRouter segment and profile files into app storage and runs the BRouter engine
 * in-process on them to build a RouteResponse without the server. isReady gates routing: route
 * returns null until every listed file exists with nonzero length, so download has to succeed
 * first. download writes each file through a temporary file and a rename. route converts waypoints
 * to the engine's integer coordinates, runs it, and maps the found track back to degrees.
 */
package pl.daltevo.app.data.repo

import android.content.Context
import android.util.Log
import btools.router.OsmNodeNamed
import btools.router.RoutingContext
import btools.router.RoutingEngine
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import pl.daltevo.app.data.api.ElevationPoint
import pl.daltevo.app.data.api.GeoJsonGeometry
import pl.daltevo.app.data.api.RouteResponse
import pl.daltevo.app.data.api.Waypoint

/**
 * Offline-fallback routingu: silnik BRouter uruchamiany in-process na segmentach (.rd5)
 * i profilach trzymanych w filesDir/brouter/{segments,profiles}.
 */
@Singleton
class OfflineRouter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val http: OkHttpClient,
) {
    private val baseDir: File get() = File(context.filesDir, "brouter")
    private val segmentsDir: File get() = File(baseDir, "segments")
    private val profilesDir: File get() = File(baseDir, "profiles")

    // Zestaw danych: 2 segmenty + profile z plikiem lookups.
    private val segmentFiles = listOf("E15_N50.rd5", "E10_N50.rd5")
    private val profileFiles = listOf(
        "gravel-pl.brf", "spokojnie.brf", "mtb-pl.brf", "lookups.dat",
    )

    /**
     * File.length() returns 0 for a missing file, so missing and empty files both count as not
     * ready.
     */
    fun isReady(): Boolean =
        segmentFiles.all { File(segmentsDir, it).length() > 0L } &&
            profileFiles.all { File(profilesDir, it).length() > 0L }

    /** Ściąga segmenty + profile do plików w katalogach. true gdy wszystko gotowe. */
    suspend fun download(): Boolean = withContext(Dispatchers.IO) {
        // Any exception thrown while downloading or writing ends the whole download with false.
        try {
            segmentsDir.mkdirs(); profilesDir.mkdirs()
            // The host can be overridden through the "rower.host" system property; otherwise the
            // built-in default is used.
            val host = System.getProperty("rower.host") ?: "https://rower.example"
            val pairs = segmentFiles.map { "$host/offline/segments/$it" to File(segmentsDir, it) } +
                profileFiles.map { "$host/offline/profiles/$it" to File(profilesDir, it) }
            for ((url, dest) in pairs) {
                val resp = http.newCall(Request.Builder().url(url).build()).execute()
                // Stops at the first failed response, but files renamed earlier in this run stay
                // in place.
                if (!resp.isSuccessful) return@withContext false
                // Najpierw do pliku .part: przerwane pobieranie nie zostawia uciętego pliku, który isReady uznałby za gotowy.
                val tmp = File(dest.path + ".part")
                resp.body!!.byteStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
                if (!tmp.renameTo(dest)) return@withContext false
            }
            true
        } catch (_: Exception) { false }
    }

    /**
     * Policz trasę offline przez kolejne punkty (pierwszy jako "from", pozostałe jako "to")
     * i zbuduj z wyniku RouteResponse. Null gdy brak danych, mniej niż 2 punkty
     * lub silnik nie znalazł trasy.
     */
    suspend fun route(waypoints: List<Waypoint>, profile: String): RouteResponse? =
        withContext(Dispatchers.Default) {
            // A route needs at least a start and one destination.
            if (!isReady() || waypoints.size < 2) return@withContext null
            try {
                val ctx = RoutingContext().apply {
                    memoryclass = 64
                    // The profile name is mapped straight to a .brf file in profilesDir. An
                    // unknown name leaves the engine without that file, and the resulting error or
                    // exception ends in null.
                    localFunction = File(profilesDir, "$profile.brf").absolutePath
                }

                val wps = waypoints.mapIndexed { i, w ->
                    OsmNodeNamed().apply {
                        name = if (i == 0) "from" else "to"
                        // Shifting by 180 and 90 keeps both values nonnegative before scaling to
                        // millionths of a degree. For example, lon 19.94 and lat 50.06 become
                        // 199940000 and 140060000, well within Int range. toInt truncates any
                        // further fraction.
                        ilon = ((w.lon + 180.0) * 1_000_000).toInt()
                        ilat = ((w.lat + 90.0) * 1_000_000).toInt()
                    }
                }

                val engine = RoutingEngine(null, null, segmentsDir, wps, ctx)
                engine.quite = true
                engine.doRun(90_000)
                // Any engine error message is treated as no route.
                if (engine.errorMessage != null) return@withContext null

                val track = engine.foundTrack ?: return@withContext null

                // Współrzędne [lon, lat, wysokość]; profil wysokości przerzedzony co size/200 punktów.
                val coords = track.nodes.map { listOf(it.getILon() / 1e6 - 180.0, it.getILat() / 1e6 - 90.0, it.elev.toDouble()) }
                // With 1000 coordinates, step is 5, so points 0, 5, …, 995 give 200 elevation
                // points; below 400 coordinates, step is 1 and every point is kept. The
                // ElevationPoint index counts positions in the thinned list, not in coords.
                val step = maxOf(1, coords.size / 200)
                // timeS assumes 16 km/h, about 4.44 m/s, so a 10 000 m track gives 2250 s.
                RouteResponse(
                    id = "offline-${UUID.randomUUID().toString().take(8)}",
                    geometry = GeoJsonGeometry(type = "LineString", coordinates = coords),
                    distanceM = track.distance,
                    ascendM = track.ascend,
                    timeS = (track.distance / (16.0 * 1000 / 3600)).toInt(), // ~16 km/h
                    profile = profile,
                    surfacesPct = emptyMap(),
                    elevation = coords.filterIndexed { i, _ -> i % step == 0 }
                        .mapIndexed { i, c -> ElevationPoint(i, c.getOrNull(2)) },
                )
            } catch (t: Throwable) {
                // Any Throwable from the engine or the mapping is logged and turned into null.
                Log.w("OfflineRouter", "offline routing failed", t)
                null
            }
        }
}
