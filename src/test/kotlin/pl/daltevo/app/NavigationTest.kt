/*
 * Drives navigation end to end. The test grants location, places three waypoints by long-pressing
 * the map and reads the drawn route back from the map style. It then feeds simulated GPS fixes at
 * chosen route points and checks the resulting texts, speech, reroute request and camera. The last
 * test checks routeProgress directly on a hand-built line. Fields n and c carry state across
 * helpers within one test: the fix counter and the route captured when navigation starts.
 */
package pl.daltevo.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.math.abs
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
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
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import pl.daltevo.app.ui.map.haversineM
import pl.daltevo.app.ui.map.routeProgress

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class NavigationTest {
    @get:Rule val app = AppRule()
    /**
     * Each new Location takes the next count, so fixes always move forward in time.
     */
    private var n = 0L
    private var c = listOf<List<Double>>()
    private val lm get() = shadowOf(app.compose.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    private fun at(lon: Double, lat: Double) = Location(GPS_PROVIDER).apply {
        // Both clocks advance 2 s per fix: the nth fix has time n × 2000 ms and elapsed time n ×
        // 2,000,000,000 ns.
        longitude = lon; latitude = lat; time = ++n * 2000; elapsedRealtimeNanos = n * 2_000_000_000
    }

    private fun text(s: String) = app.compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes()
        .first().config[SemanticsProperties.Text].joinToString()

    /**
     * Takes the first number in the node's text and turns a decimal comma into a dot, so
     * "Pozostało: 12,3 km" reads as 12.3.
     */
    private fun num(s: String) = Regex("[0-9]+[.,]?[0-9]*").find(text(s))!!.value.replace(',', '.').toDouble()

    /**
     * Simulates one fix, waits until cond holds and returns the fix for later comparisons.
     */
    private fun ride(lon: Double, lat: Double, cond: () -> Boolean): Location = at(lon, lat).also {
        lm.simulateLocation(it); app.until(cond = cond)
    }

    private fun route(): List<List<Double>> {
        var geo = ""
        // geo is read right after this call, so the test depends on the callback having run by
        // then.
        app.mapView().getMapAsync { geo = it.style!!.getSourceAs<GeoJsonSource>("route-src")!!.geoJson }
        val a = JSONObject(geo).getJSONObject("geometry").getJSONArray("coordinates")
        // Only longitude and latitude are kept; any elevation is dropped.
        return (0 until a.length()).map { a.getJSONArray(it).let { p -> listOf(p.getDouble(0), p.getDouble(1)) } }
    }

    private fun startNavigation() {
        shadowOf(app.compose.activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        lm.setProviderEnabled(GPS_PROVIDER, true)
        // Three long presses make three waypoints, which gives a route with a bend to turn at.
        app.pressMap(0.3f, 0.6f); app.pressMap(0.6f, 0.6f); app.pressMap(0.6f, 0.3f)
        app.until { app.hasText("Start nawigacji") }
        // The route is captured before starting, as the reference for every expected distance.
        c = route()
        app.compose.onNodeWithText("Start nawigacji").performClick()
        app.until { app.hasText("Stop") }
    }

    /** Along the route: remaining distance falls, next turn with distance, spoken once below 90 m, Stop ends. */
    @Test fun guidesAlongRouteAndSpeaksTurnOnce() {
        startNavigation()
        val (f, l) = c.first() to c.last()
        // Picks the vertex farthest from the first-to-last chord through a cross product; with f
        // (0,0) and l (10,0), the point (5,3) scores |5·0 − 3·10| = 30.
        val t = c.indices.maxBy { abs((c[it][0] - f[0]) * (l[1] - f[1]) - (c[it][1] - f[1]) * (l[0] - f[0])) }
        val total = (1..c.lastIndex).sumOf { haversineM(c[it - 1], c[it]) }
        val toTurn = (1..t).sumOf { haversineM(c[it - 1], c[it]) }
        ride(f[0], f[1]) { app.hasText("Pozostało") }
        // A tolerance of 0.06 km covers rounding to one decimal (up to 0.05) plus some slack.
        assertEquals(total / 1000, num("Pozostało"), 0.06)
        assertEquals(toTurn, num("skręć w lewo za"), 2.0)
        val said = listOf(4, 2).map { k ->
            val d = (t - k + 1..t).sumOf { haversineM(c[it - 1], c[it]) }.toInt()
            ride(c[t - k][0], c[t - k][1]) { app.hasText("skręć w lewo za $d m") }
            assertTrue(num("Pozostało") < total / 1000)
            "Za $d m skręć w lewo"
        }
        // Of the two expected phrases, only the first may be in the spoken list, so the second
        // approach speaks nothing new.
        assertEquals(said.take(1), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
        app.compose.onNodeWithText("Stop").performClick()
        // Stopping brings the start button back and removes the remaining-distance panel.
        app.until { app.hasText("Start nawigacji") && !app.hasText("Pozostało") }
    }

    /** More than 60 m off the route: off-route shown, reroute plans from there to the last waypoint. */
    @Test fun offRouteReroutesFromLocationToLastWaypoint() {
        startNavigation()
        val p = c[c.size / 4]
        // 0.0003° of latitude is about 33 m and must not count as off route; the 0.001° below is
        // about 111 m and must.
        ride(p[0], p[1] + 0.0003) { app.hasText("Pozostało") }
        assertFalse(app.hasText("Zjechałeś z trasy"))
        val off = ride(p[0], p[1] + 0.001) { app.hasText("Zjechałeś z trasy") }
        val before = app.server.routeRequests.size
        app.compose.onNodeWithText("Przelicz trasę").performClick()
        // Waits for a new request to reach the server rather than for a fixed count.
        app.until { app.server.routeRequests.size > before }
        val wps = app.server.routeRequests.last()["waypoints"]!!.jsonArray.map {
            it.jsonObject.let { w -> listOf(w["lon"]!!.jsonPrimitive.double, w["lat"]!!.jsonPrimitive.double) }
        }
        // The rerouted plan starts at the off-route fix and ends at the old route's last point.
        assertEquals(listOf(listOf(off.longitude, off.latitude), c.last()), wps)
        // Waits until the drawn route begins where the request began.
        app.until { route()[0] == wps[0] }
        // A fix at the new start clears the off-route warning.
        ride(off.longitude, off.latitude) { !app.hasText("Zjechałeś z trasy") }
    }

    /** "Moja pozycja" before any route: asks for the permission; once allowed, a fix gets the dot and the press flies there at zoom 14. */
    @Test fun myPositionAsksPermissionThenCentersOnFix() {
        lm.setProviderEnabled(GPS_PROVIDER, true)
        app.until { app.hasText("Moja pozycja") }
        app.compose.onNodeWithText("Moja pozycja").performClick()
        // Pressing the button without permission must have asked for fine location and nothing
        // else.
        val ask = shadowOf(app.compose.activity).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), ask.requestedPermissions.toList())
        shadowOf(app.compose.activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        app.compose.runOnUiThread {
            // Delivers the grant to the activity on the UI thread, where the launcher callback
            // sets granted.
            app.compose.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        }
        // A registered GPS listener shows that the location effect has restarted.
        app.until { lm.getLocationUpdateListeners(GPS_PROVIDER).isNotEmpty() }
        var loc = ""
        ride(17.03, 51.11) {
            app.mapView().getMapAsync { loc = it.style!!.getSourceAs<GeoJsonSource>("location-src")!!.geoJson }
            // The user's dot must appear in the location source at the fix's coordinates.
            loc.contains("[17.03,51.11]")
        }
        app.compose.onNodeWithText("Moja pozycja").performClick()
        var cam: CameraPosition? = null
        // After the second press, the camera must settle at zoom 14 on the fix.
        app.until { app.mapView().getMapAsync { cam = it.cameraPosition }; cam!!.zoom == 14.0 }
        assertEquals(LatLng(51.11, 17.03), cam!!.target)
    }

    /** routeProgress: null under two points; distance to the line and remaining along it. */
    @Test fun routeProgressRules() {
        // The line runs one segment 0.01° east and then one segment 0.01° north.
        val line = listOf(listOf(16.0, 51.0), listOf(16.01, 51.0), listOf(16.01, 51.01))
        val (a, b) = haversineM(line[0], line[1]) to haversineM(line[1], line[2])
        assertNull(routeProgress(line.take(1), at(16.0, 51.0)))
        val p = routeProgress(line, at(16.005, 51.001))!!
        // A point 0.001° north of the first segment's midpoint is about 111.2 m away, with half of
        // a plus all of b still to ride.
        assertEquals(111.2, p.distToRouteM, 1.0)
        assertEquals(a / 2 + b, p.remainingM, 2.0)
        val q = routeProgress(line, at(16.0115, 51.005))!!
        // 0.0015° east at latitude 51 is 0.0015 × 111.2 km × cos 51°, about 105 m, beside the
        // middle of the second segment, so b/2 remains.
        assertEquals(105.0, q.distToRouteM, 1.5)
        assertEquals(b / 2, q.remainingM, 2.0)
    }
}
