/*
 * Exercises the planner screen through the map and the test server. Long presses place waypoints,
 * and the test reads back the waypoints and route the map draws from the GeoJSON of its style
 * sources, along with the route requests the server recorded. The tests cover online planning, a
 * profile kept across a new activity, offline map download, use and deletion, failed or cut-off
 * downloads, the saved-route fallback, waypoint editing and layer toggles. The helpers rely on
 * getMapAsync having called back before they read its result.
 */
package pl.daltevo.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.daltevo.app.ui.map.offlineStyleJson
import pl.daltevo.app.ui.map.sliceByKm
import pl.daltevo.app.ui.planner.formatDuration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class PlannerTest {
    @get:Rule val app = AppRule()
    private val reqs get() = app.server.routeRequests

    /**
     * m is read right after the call, so the map must already be ready.
     */
    private fun map(): MapLibreMap { var m: MapLibreMap? = null; app.mapView().getMapAsync { m = it }; return m!! }
    private fun style(): Style = map().style!!
    /**
     * Pulls every [lon,lat] pair, exponent notation included, out of the source's GeoJSON text; a
     * point with a third number does not match this pattern.
     */
    private fun coords(src: String) = Regex("""\[([-\d.E]+),([-\d.E]+)]""")
        .findAll(style().getSourceAs<GeoJsonSource>(src)!!.geoJson).map { it.groupValues.drop(1).map(String::toDouble) }.toList()
    private fun line() = coords("route-src")
    private fun wpts() = coords("waypoints-src")
    private fun click(t: String) = app.compose.onNodeWithText(t).performClick()
    /**
     * Opens the settings sheet and expands it through its drag handle, so the lower controls can
     * be clicked.
     */
    private fun settings() { click("Ustawienia"); app.compose.onNodeWithContentDescription("Drag handle").performSemanticsAction(SemanticsActions.Expand) }
    /**
     * Gives the waypoints as sent to the server, in the same [lon, lat] order as coords.
     */
    private fun sent(r: JsonObject) = r["waypoints"]!!.jsonArray.map { w -> listOf("lon", "lat").map { w.jsonObject[it]!!.jsonPrimitive.double } }
    /**
     * Reads the arguments as x,y fraction pairs and makes one long press per pair.
     */
    private fun press(vararg p: Float) { for (i in p.indices step 2) app.pressMap(p[i], p[i + 1]) }
    private fun tapWaypoint(i: Int) {
        val p = map().projection.toScreenLocation(LatLng(wpts()[i][1], wpts()[i][0])); val v = app.mapView()
        // The waypoint's map position is turned into a fraction of the view; a short press selects
        // it instead of adding a point.
        app.pressMap(p.x / v.width, p.y / v.height, long = false)
    }
    /**
     * Done when the server has seen exactly n requests, a line is drawn and the given number of
     * waypoints is shown.
     */
    private fun planned(n: Int, wps: Int) = app.until { reqs.size == n && line().size > 1 && wpts().size == wps }

    // Three long-presses: the server's route is drawn and the panel shows its distance, time and steep-stretch warnings, drawn in red.
    @Test fun plansOnlineRoute() {
        press(0.1f, 0.2f, 0.9f, 0.5f, 0.1f, 0.8f)
        app.until { reqs.size == 1 && line().size > 3 }
        // The drawn waypoints are the ones the request carried.
        assertEquals(wpts(), sent(reqs[0]))
        // Replays the same request to the server to get the response the app received; this
        // depends on the same body getting the same answer.
        val c = URL(app.server.url + "/route").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(reqs[0].toString().toByteArray()) }
        val r = Json.parseToJsonElement(c.inputStream.readBytes().decodeToString()).jsonObject
        // The drawn line matches the response geometry with elevation dropped.
        assertEquals(r["geometry"]!!.jsonObject["coordinates"]!!.jsonArray.map { p -> p.jsonArray.take(2).map { it.jsonPrimitive.double } }, line())
        assertTrue(app.hasText("%.1f km".format(r["distance_m"]!!.jsonPrimitive.int / 1000.0)))
        assertTrue(app.hasText("~" + formatDuration(r["time_s"]!!.jsonPrimitive.int, true)))
        val warns = r["warnings"]!!.jsonArray.map { w -> listOf("from_km", "to_km").map { w.jsonObject[it]!!.jsonPrimitive.double } }
        assertTrue(warns.isNotEmpty() && app.hasText("Ostrzeżenia"))
        warns.forEach { (f, t) -> assertTrue(app.hasText("$f–$t km")) }
        // The warning layer holds each warning's stretch of the line, cut by kilometre with
        // sliceByKm, in warning order.
        assertEquals(warns.flatMap { (f, t) -> sliceByKm(line(), f, t).flatten() }, coords("route-warn-src"))
    }

    // A profile change replans at once, is kept for a new activity (fresh view model: recreate alone keeps it) and used by its next plan.
    @Test fun profileSurvivesNewActivity() {
        press(0.3f, 0.4f, 0.6f, 0.6f); planned(1, 2)
        // Choosing MTB replans at once, which shows up as the second request.
        settings(); click("MTB")
        app.until { reqs.size == 2 }
        assertEquals("mtb-pl", reqs[1]["profile"]?.jsonPrimitive?.content)
        // Clearing the store before recreating forces a new view model, so the profile must come
        // from stored settings.
        app.compose.activity.viewModelStore.clear()
        app.compose.activityRule.scenario.recreate()
        app.until { app.hasText("Przytrzymaj na mapie, żeby dodać punkt") }
        press(0.3f, 0.4f, 0.6f, 0.6f); planned(3, 2)
        assertEquals("mtb-pl", reqs[2]["profile"]?.jsonPrimitive?.content)
    }

    // Download (Ready, file, offline style), offline computation with the server stopped, delete back to Missing.
    @Test fun offlineMapDownloadRoutesAndDeletes() {
        settings(); click("Pobierz mapę (~230 MB)")
        app.until { app.hasText("Pobrana (") }
        // The download lands in the app's files directory under this name.
        val f = File(app.compose.activity.filesDir, "dolnoslaskie.pmtiles")
        assertTrue(f.length() > 0)
        // Switching tabs and back recomposes the planner, which must then show the offline style
        // for the file.
        click("Rundtur"); app.until { app.hasText("start rundy") }
        click("Plan"); app.until { app.hasText("Nawierzchnie") && style().json == offlineStyleJson(f.absolutePath) }
        // With the server stopped, the route must be computed on the phone.
        app.server.stop()
        press(0.3f, 0.4f, 0.6f, 0.6f)
        app.until { app.hasText("Offline — trasa wyznaczona na telefonie") && line().size > 1 }
        assertTrue(reqs.isEmpty())
        settings(); click("Usuń")
        app.until { app.hasText("Pobierz mapę") }
        // Deleting removes the file and brings back the download button.
        assertTrue(!f.exists())
    }

    // With the map host unreachable the download ends in an error offering a retry, leaving no partial file.
    @Test fun offlineMapDownloadFails() {
        app.server.stop()
        settings(); click("Pobierz mapę (~230 MB)")
        app.until { app.hasText("Błąd:") && app.hasText("Ponów") }
        // A failed download leaves no partial file behind.
        assertTrue(!File(app.compose.activity.filesDir, "dolnoslaskie.pmtiles.part").exists())
    }

    // A routing file cut off halfway is not kept, so offline planning does not run on partial data.
    @Test fun offlineDataCutOffIsNotUsed() {
        // The server cuts this routing file off during transfer.
        app.server.cutOfflineFile = "lookups.dat"
        settings(); click("Pobierz mapę (~230 MB)")
        app.until { app.hasText("Pobrana (") }
        // The cut file must not remain, even though the download still reports success.
        assertTrue(!File(app.compose.activity.filesDir, "brouter/profiles/lookups.dat").exists())
        click("Rundtur"); app.until { app.hasText("start rundy") }
        click("Plan"); app.until { app.hasText("Nawierzchnie") }
        app.server.stop()
        press(0.3f, 0.4f, 0.6f, 0.6f)
        // Without usable routing data, the planner falls back to the last-saved-route message.
        app.until { app.hasText("Offline — pokazuję ostatnią zapisaną trasę") }
    }

    // With no offline data and the server down, the last saved route is shown and flagged.
    @Test fun offlineWithoutDataShowsLastSaved() {
        press(0.3f, 0.4f, 0.6f, 0.6f); planned(1, 2)
        val saved = line()
        // The save button may lie below the visible part of the panel, so it is scrolled into view
        // first.
        app.compose.onNodeWithText("Zapisz").performScrollTo().performClick()
        click("Sparade"); app.until { app.hasText("Trasa ") }
        // Back on the planner, the saved route is drawn again.
        click("Plan"); app.until { line() == saved }
        app.server.stop()
        press(0.7f, 0.3f)
        app.until { app.hasText("Offline — pokazuję ostatnią zapisaną trasę") }
        // The fallback keeps showing the saved line.
        assertEquals(saved, line())
    }

    // Select, move, delete, undo and clear change the waypoints and what is planned.
    @Test fun editsWaypoints() {
        press(0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.4f); planned(1, 3)
        val w = wpts()
        // A tap on the second waypoint selects it, and the status shows its one-based number.
        tapWaypoint(1); app.until { app.hasText("Punkt 2 zaznaczony") }
        // With a waypoint selected, a long press moves it instead of adding a fourth, and the
        // route is replanned with three.
        press(0.5f, 0.2f); planned(2, 3)
        val moved = wpts()
        assertEquals(listOf(w[0], w[2]), listOf(moved[0], moved[2])); assertTrue(moved[1] != w[1])
        assertEquals(moved, sent(reqs[1]))
        tapWaypoint(0); app.until { app.hasText("Punkt 1 zaznaczony") }
        click("Usuń punkt"); planned(3, 2)
        // Deleting the selected first waypoint sends only the other two.
        assertEquals(moved.drop(1), sent(reqs[2]))
        // Undo removes the last of the two remaining waypoints, leaving one and no line.
        click("Cofnij"); app.until { wpts() == listOf(moved[1]) && line().isEmpty() }
        click("Wyczyść"); app.until { wpts().isEmpty() && app.hasText("Przytrzymaj na mapie") }
        // Neither undo nor clear sent a further request.
        assertEquals(3, reqs.size)
    }

    // The layer buttons show and hide the surface and POI layers.
    @Test fun togglesLayers() {
        app.until { app.hasText("Nawierzchnie") }
        fun vis(id: String) = style().getLayer(id)!!.visibility.value
        // Both layer groups start hidden.
        assertEquals(listOf("none", "none"), listOf(vis("surf-paved"), vis("poi-circles")))
        click("Nawierzchnie"); app.until { vis("surf-paved") == "visible" && vis("surf-dirt") == "visible" }
        // Each button controls only its own layers.
        assertEquals("none", vis("poi-circles"))
        click("POI"); app.until { vis("poi-circles") == "visible" && vis("poi-labels") == "visible" }
        click("Nawierzchnie"); app.until { vis("surf-paved") == "none" }
        assertEquals("visible", vis("poi-circles"))
    }
}
