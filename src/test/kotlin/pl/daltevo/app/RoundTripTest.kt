/*
 * Exercises round-trip generation through the UI against the test server and reads the drawn loop
 * back from the map's "route-src" GeoJSON source. `openWithStart` switches to the round-trip mode,
 * sets a start by long-pressing the map and waits for the default ~50 km distance. `slide` moves a
 * slider, and `loop` returns the drawn points as (lat, lon) pairs. The first test checks the
 * request body, the loop's ends and the viewpoint's distance along the loop, then saves it. The
 * second test turns the viewpoint off, then stops the server and expects the last saved loop to be
 * shown again.
 */
package pl.daltevo.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import kotlin.math.roundToInt
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.daltevo.app.ui.map.haversineM

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RoundTripTest {
    @get:Rule val app = AppRule()

    private fun click(s: String) = app.compose.onNodeWithText(s).performClick()

    /**
     * Finds a slider by the top of its range (15 for maximum slope, 150 for distance) and sets its
     * value through the SetProgress action.
     */
    private fun slide(max: Float, v: Float) = app.compose.onNode(SemanticsMatcher("slider") {
        it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == max
    }).performSemanticsAction(SemanticsActions.SetProgress) { it(v) }

    private fun openWithStart() {
        click("Rundtur"); app.until { app.hasText("Przytrzymaj na mapie, żeby ustawić start rundy") }
        app.pressMap(0.5f, 0.7f); app.until { app.hasText("Dystans: ~50 km") }
    }

    private fun loop(): List<Pair<Double, Double>> {
        var json = ""
        // With this map, getMapAsync runs the callback before returning, so json is already filled
        // when it is parsed below.
        app.mapView().getMapAsync { json = it.style!!.getSourceAs<GeoJsonSource>("route-src")!!.geoJson }
        val c = JSONObject(json).getJSONObject("geometry").getJSONArray("coordinates")
        // Swaps each GeoJSON [lon, lat] into a (lat, lon) pair.
        return (0 until c.length()).map { c.getJSONArray(it).let { p -> p.getDouble(1) to p.getDouble(0) } }
    }

    // Saved settings, start, distance, viewpoint → loop on the map, request, overlap notice, viewpoint at its km; saving lists it.
    @Test fun generatesLoopAndSavesIt() {
        app.until { app.hasText("Ustawienia") }
        click("Ustawienia"); app.until { app.hasText("Spokojnie") }
        click("Spokojnie"); slide(15f, 10f); app.until { app.hasText("Maks. nachylenie: 10%") }
        openWithStart()
        slide(150f, 80f); app.until { app.hasText("Dystans: ~80 km") }
        // Waits for both the overlap notice and the 80.0 km total before reading the request.
        click("Generuj rundę"); app.until { app.hasText("Uwaga: ~8.0 km") && app.hasText("80.0 km") }
        val r = app.server.roundTripRequests.single()
        fun v(k: String) = r[k]?.jsonPrimitive
        assertEquals(80.0, v("dystans_km")!!.double, 0.0)
        assertEquals("viewpoint", v("via_poi")!!.content)
        assertEquals("spokojnie", v("profile")!!.content)
        // The "Spokojnie" profile sends no avoid_paved field at all.
        assertNull(v("avoid_paved"))
        assertEquals(10.0, v("max_slope")!!.double, 0.0)
        val s = r["start"]!!.jsonObject.let { it["lat"]!!.jsonPrimitive.double to it["lon"]!!.jsonPrimitive.double }
        val l = loop()
        // The loop must start and end at the requested start point.
        assertEquals(listOf(s, s), listOf(l.first(), l.last()))
        // The viewpoint spur is where the line turns back on itself, with the points before and
        // after equal; single fails unless exactly one such tip exists.
        val tip = (1 until l.lastIndex).single { l[it - 1] == l[it + 1] }
        // Haversine metres from the start to the tip, with each pair reversed to (lon, lat) for
        // haversineM, rounded to one decimal km: 12 345 m gives 123.45, rounded to 123, so 12.3
        // km.
        val km = ((1..tip).sumOf { haversineM(l[it - 1].toList().reversed(), l[it].toList().reversed()) } / 100).roundToInt() / 10.0
        assertTrue(app.hasText("Po drodze") && app.hasText("Punkt widokowy") && app.hasText("$km km"))
        app.compose.onNodeWithText("Zapisz").performScrollTo().performClick(); click("Sparade"); app.until { app.hasText("Runda ") }
    }

    // Viewpoint off: no via_poi, no notice; server down: the last saved loop comes back.
    @Test fun withoutViewpointAndOfflineFallsBackToSaved() {
        openWithStart()
        click("Generuj rundę"); app.until { app.hasText("Uwaga: ~") && app.hasText("Zapisz") }
        val saved = loop()
        // Saves this loop, then flips the only toggleable control; onNode fails if there are
        // several.
        app.compose.onNodeWithText("Zapisz").performScrollTo().performClick(); app.compose.onNode(isToggleable()).performClick()
        // The second request must go out, and its result must show no overlap notice.
        click("Generuj rundę"); app.until { app.server.roundTripRequests.size == 2 && !app.hasText("Uwaga: ~") }
        assertNull(app.server.roundTripRequests[1]["via_poi"])
        // The loop drawn without the viewpoint differs from the saved one.
        assertFalse(saved == loop())
        app.server.stop()
        // With the server down, generating falls back and shows "Offline".
        click("Generuj rundę"); app.until { app.hasText("Uwaga: ~") && app.hasText("Offline") }
        assertEquals(saved, loop())
    }
}
