/*
 * Drives the running app under Robolectric through the two kinds of user report and checks what
 * reaches `app.server`. A planner route or a generated round trip comes first, then the "Zgłoś
 * problem" dialog, then a comment typed and sent. `sentProblem` waits for the single recorded
 * problem report, checks its fields and the success toast, and returns the decoded text fields.
 * The planner test then fetches that route back by `route_id` and checks that the later surface
 * report uses the route's middle point and the same device hash. Each helper waits on visible text
 * through `app.until`, so the helpers must be called in flow order.
 */
package pl.daltevo.app

import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportsTest {
    @get:Rule val app = AppRule()
    /**
     * Clicks the single node showing exactly this text; onNodeWithText fails if none or several
     * match.
     */
    private val click = { t: String -> app.compose.onNodeWithText(t).performClick() }

    private fun planRoute() {
        app.until { app.hasText("Przytrzymaj na mapie") }
        app.pressMap(0.3f, 0.5f); app.pressMap(0.7f, 0.6f)
        app.until { app.hasText("Zgłoś problem") }
    }

    private fun openDialog() { app.compose.onNodeWithText("Zgłoś problem").performScrollTo().performClick(); app.until { app.hasText("Wyślij") } }

    private fun send(comment: String) {
        app.compose.onNode(hasSetTextAction()).performTextInput(comment)
        click("Wyślij")
    }

    /**
     * Waits until the newest toast Robolectric recorded has exactly this text; an earlier toast
     * does not satisfy it once a newer one replaces it.
     */
    private fun toast(text: String) = app.until { ShadowToast.getTextOfLatestToast() == text }

    private fun sentProblem(comment: String): Map<String, String> {
        app.until { app.server.problemReports.isNotEmpty() }
        val p = app.server.problemReports.single()
        val shot = p["screenshot"]!!
        // The screenshot must be over 100 bytes and begin with the JPEG start-of-image marker FF
        // D8.
        assertTrue(shot.size > 100 && shot[0] == 0xFF.toByte() && shot[1] == 0xD8.toByte())
        val f = listOf("comment", "route_id", "device_hash", "app_version").associateWith { p[it]!!.decodeToString() }
        assertEquals(comment, f["comment"]); assertEquals("0.1", f["app_version"])
        // 64 lowercase hex digits are expected, and the next check makes sure the raw ANDROID_ID
        // is not sent as is.
        assertTrue(f["device_hash"]!!.matches(Regex("[0-9a-f]{64}")))
        val raw = Settings.Secure.getString(app.compose.activity.contentResolver, Settings.Secure.ANDROID_ID)
        assertNotEquals(raw, f["device_hash"])
        toast("Zgłoszenie wysłane — dzięki!")
        return f
    }

    @Test fun plannerProblemAndSurfaceReports() {
        planRoute(); openDialog()
        // Send stays disabled while the comment field is empty.
        app.compose.onNodeWithText("Wyślij").assertIsNotEnabled()
        send("Most zamknięty")
        val f = sentProblem("Most zamknięty")
        // Asks the test server for the route stored under the reported id, showing that the report
        // refers to a route the server knows.
        val route = Json.parseToJsonElement(URL("${app.server.url}/route/${f["route_id"]}").readText()).jsonObject
        val coords = route["geometry"]!!.jsonObject["coordinates"]!!.jsonArray
        // GeoJSON points are [lon, lat]; with 9 points, index 9/2 = 4 is taken, so mid[1] is the
        // latitude checked below.
        val mid = coords[coords.size / 2].jsonArray.map { it.jsonPrimitive.double }
        click("Zgłoś nawierzchnię"); app.until { app.hasText("szuter") }; click("szuter")
        app.until { app.server.reports.isNotEmpty() }
        val r = app.server.reports.single()
        assertEquals(mid[1], r["lat"]!!.jsonPrimitive.double, 1e-9)
        assertEquals(mid[0], r["lon"]!!.jsonPrimitive.double, 1e-9)
        assertEquals("gravel", r["zgloszona_klasa"]!!.jsonPrimitive.content)
        // Problem and surface reports must carry the same device hash.
        assertEquals(f["device_hash"], r["device_hash"]!!.jsonPrimitive.content)
    }

    @Test fun roundTripProblemReport() {
        app.until { app.hasText("Rundtur") }; click("Rundtur")
        app.until { app.hasText("ustawić start rundy") }
        app.pressMap(0.5f, 0.6f); app.until { app.hasText("Dystans") }
        click("Generuj rundę"); app.until { app.hasText("Zgłoś problem") }
        openDialog(); send("Pętla przez prywatny teren")
        val f = sentProblem("Pętla przez prywatny teren")
        assertEquals(200, (URL("${app.server.url}/route/${f["route_id"]}").openConnection() as java.net.HttpURLConnection).responseCode)
        // The route came from the round-trip endpoint alone, with no planner route request.
        assertTrue(app.server.roundTripRequests.size == 1 && app.server.routeRequests.isEmpty())
    }

    @Test fun failedSendShowsFailureToast() {
        // The server stops only after the dialog is open, so route planning succeeds and only the
        // send fails.
        planRoute(); openDialog(); app.server.stop()
        send("Brak drogi")
        toast("Nie udało się wysłać zgłoszenia (brak sieci?)")
    }
}
