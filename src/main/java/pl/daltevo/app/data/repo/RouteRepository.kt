/*
 * Wraps the route backend and the local saved-route store behind suspend calls. Planning and round
 * trips fall back only on IOException, so any other exception from the API still reaches the
 * caller. The two report methods use runCatching and turn every failure into false. A saved route
 * keeps a few summary columns for listing plus the whole response as JSON, which savedRoute and
 * latestSaved decode back, so both depend on the text written by save.
 */
package pl.daltevo.app.data.repo

import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import pl.daltevo.app.data.api.ReportRequest
import pl.daltevo.app.data.api.RoundTripRequest
import pl.daltevo.app.data.api.RouteApi
import pl.daltevo.app.data.api.RouteRequest
import pl.daltevo.app.data.api.RouteResponse
import pl.daltevo.app.data.api.Waypoint
import pl.daltevo.app.data.db.SavedRouteDao
import pl.daltevo.app.data.db.SavedRouteEntity

/**
 * Routing z degradacją sieci:
 *  - online: trasa z backendu ([RouteApi]),
 *  - offline: lokalny silnik routingu na telefonie ([OfflineRouter]),
 *  - offline bez wyniku lokalnego: ostatnia zapisana trasa.
 */
@Singleton
class RouteRepository @Inject constructor(
    private val api: RouteApi,
    private val dao: SavedRouteDao,
    private val json: Json,
    private val offlineRouter: OfflineRouter,
) {
    /**
     * avoidPaved and maxSlope go only to the backend; the offline router gets just waypoints and
     * profile, so a locally computed route ignores those limits.
     */
    suspend fun plan(waypoints: List<Waypoint>, profile: String, avoidPaved: Boolean?, maxSlope: Double? = null): PlanResult =
        try {
            PlanResult.Online(api.route(RouteRequest(waypoints, profile, avoidPaved, maxSlope)))
        } catch (e: IOException) {
            // Offline. Najpierw lokalny routing na telefonie.
            offlineRouter.route(waypoints, profile)?.let {
                // A null from offlineRouter.route selects the saved-route branch, and Offline then
                // carries null if nothing was ever saved.
                PlanResult.OfflineComputed(it)
            } ?: PlanResult.Offline(latestSaved())
            // (gdy brak wyniku lokalnego → ostatnia zapisana trasa)
        }

    suspend fun roundTrip(
        start: Waypoint,
        dystansKm: Double,
        profile: String,
        avoidPaved: Boolean?,
        maxSlope: Double? = null,
        viaPoi: String? = null,
    ): PlanResult =
        try {
            PlanResult.Online(api.roundtrip(RoundTripRequest(start, dystansKm, profile, avoidPaved, maxSlope, viaPoi)))
        } catch (e: IOException) {
            // Unlike plan, no local computation is tried here: an IOException goes straight to the
            // latest saved route, which need not be a loop from start.
            PlanResult.Offline(latestSaved())
        }

    /** Zgłasza klasę nawierzchni w punkcie. Best-effort: przy błędzie zwraca false. */
    suspend fun reportSurface(lat: Double, lon: Double, klasa: String, deviceHash: String): Boolean =
        runCatching { api.report(ReportRequest(null, lat, lon, klasa, deviceHash)).ok }.getOrDefault(false)

    /**
     * Zgłoszenie problemu (multipart): tekst + opcjonalny zrzut ekranu + kontekst
     * (aktualna trasa, hash urządzenia, wersja aplikacji). Best-effort — przy błędzie zwraca false.
     */
    suspend fun reportProblem(
        comment: String,
        routeId: String?,
        screenshot: ByteArray?,
        deviceHash: String,
        appVersion: String,
    ): Boolean =
        runCatching {
            // shot stays null when no screenshot is given, and the report then carries only the
            // text fields.
            val shot = screenshot?.let {
                val body = it.toRequestBody("image/jpeg".toMediaType())
                MultipartBody.Part.createFormData("screenshot", "screenshot.jpg", body)
            }
            api.reportProblem(
                comment = comment.toRequestBody("text/plain; charset=utf-8".toMediaType()),
                routeId = routeId?.toRequestBody("text/plain; charset=utf-8".toMediaType()),
                deviceHash = deviceHash.toRequestBody("text/plain; charset=utf-8".toMediaType()),
                appVersion = appVersion.toRequestBody("text/plain; charset=utf-8".toMediaType()),
                screenshot = shot,
            ).ok
        }.getOrDefault(false)

    /**
     * The key is the route's own id, so saving the same route twice reuses one key; what insert
     * does on that clash is up to the DAO.
     */
    suspend fun save(route: RouteResponse, name: String) {
        dao.insert(
            SavedRouteEntity(
                id = route.id,
                name = name,
                distanceM = route.distanceM,
                ascendM = route.ascendM,
                profile = route.profile,
                savedAt = System.currentTimeMillis(),
                responseJson = json.encodeToString(RouteResponse.serializer(), route),
            ),
        )
    }

    /**
     * Gives summary entities only; callers needing the full response go through savedRoute with an
     * entity's id.
     */
    fun savedRoutes(): Flow<List<SavedRouteEntity>> = dao.all()

    /** Pełna zapisana trasa lub null. */
    suspend fun savedRoute(id: String): RouteResponse? =
        dao.byId(id)?.let { json.decodeFromString(RouteResponse.serializer(), it.responseJson) }

    suspend fun latestSaved(): RouteResponse? =
        dao.latest()?.let { json.decodeFromString(RouteResponse.serializer(), it.responseJson) }

    suspend fun delete(id: String) {
        dao.delete(id)
    }

    /**
     * Not wrapped in runCatching, so a network failure reaches the caller as IOException instead
     * of a default value.
     */
    @Throws(IOException::class)
    suspend fun gpx(id: String): ByteArray = api.gpx(id).bytes()
}
