/*
 * Covers the saved-routes list: saving planner and round-trip routes, ordering, deletion, GPX
 * export, sharing and GPX import. `texts` reads every text in the unmerged semantics tree, and
 * `lines` keeps the list rows, found by their " km  ↑ " separator. `save` builds the row text
 * expected for the current route before pressing "Zapisz", so tests can compare it with the list
 * later. Export and import answer the activity's pending document request with a file through
 * Robolectric (`pick`). The GPX each path produces is parsed back with GpxIo to compare
 * coordinates.
 */
package pl.daltevo.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pl.daltevo.app.data.api.RouteResponse
import pl.daltevo.app.data.repo.GpxIo
import pl.daltevo.app.ui.saved.SavedRoutesViewModel

@RunWith(RobolectricTestRunner::class)
class SavedRoutesTest {
    @get:Rule val app = AppRule()
    private val act get() = app.compose.activity

    private fun texts() = app.compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
    /**
     * Clicks the first of possibly several matches, then waits for the UI to settle.
     */
    private fun click(t: String) = app.compose.onAllNodesWithText(t)[0].performClick().also { app.compose.waitForIdle() }
    private fun lines() = texts().filter { " km  ↑ " in it }

    private fun save(): String {
        app.until { app.hasText("Zapisz") }
        val t = texts()
        // Builds the expected row from the route summary, where Regex.matches needs the whole text
        // to match; "12.3 km" and "↑ 45 m" give "12.3 km  ↑ 45 m  •  gravel-pl".
        val line = t.first { Regex("""\d+\.\d km""").matches(it) } + "  " + t.first { Regex("""↑ \d+ m""").matches(it) } + "  •  gravel-pl"
        app.compose.onNodeWithText("Zapisz").performScrollTo().performClick()
        return line
    }

    private fun savePlanned(): String {
        app.until { app.hasText("Przytrzymaj na mapie") }
        app.pressMap(0.4f, 0.5f); app.pressMap(0.6f, 0.6f)
        return save()
    }

    /**
     * Takes the activity's SavedRoutesViewModel, waits for a saved route and decodes the first
     * one's stored response, skipping unknown keys, to get its track coordinates.
     */
    private fun savedTrack() = ViewModelProvider(act)[SavedRoutesViewModel::class.java].routes.let { r ->
        app.until { r.value.isNotEmpty() }
        Json { ignoreUnknownKeys = true }.decodeFromString(RouteResponse.serializer(), r.value[0].responseJson).geometry.coordinates
    }

    /**
     * Takes the pending started-for-result activity and answers it with RESULT_OK and a file Uri,
     * as a file picker would.
     */
    private fun pick(f: File) = shadowOf(act).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f))) }

    private fun export(): List<List<Double>> {
        val f = File(act.cacheDir, "out.gpx")
        click("Eksport"); app.until { shadowOf(act).peekNextStartedActivityForResult() != null }
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(act).peekNextStartedActivityForResult().intent.action)
        // Waits until the app has written something to the chosen file before parsing it.
        pick(f); app.until { f.length() > 0 }
        return f.inputStream().use { GpxIo.parse(it)!! }.geometry.coordinates
    }

    // Planner and round-trip saves are listed newest first; "Usuń" removes one.
    @Test fun listsNewestFirstAndDeletes() {
        val planned = savePlanned()
        click("Rundtur"); app.until { app.hasText("Przytrzymaj na mapie") }
        app.pressMap(0.5f, 0.5f); app.until { app.hasText("Dystans:") }
        click("Generuj rundę")
        val round = save()
        click("Sparade"); app.until { lines().size == 2 }
        // The round trip, saved second, is listed first.
        assertEquals(listOf(round, planned), lines())
        // "Usuń" clicks the first row's button, so the newest route (the round trip) goes and the
        // planned one stays.
        click("Usuń"); app.until { lines().size == 1 }
        assertEquals(listOf(planned), lines())
    }

    // Export writes the server's GPX of the saved track; "Wyślij do Auto" shares the same GPX through the FileProvider.
    @Test fun exportsAndShares() {
        savePlanned()
        click("Sparade"); app.until { lines().size == 1 }
        val track = savedTrack()
        assertEquals(track, export())
        click("Wyślij do Auto"); app.until { shadowOf(act).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the real send intent in EXTRA_INTENT, and the GPX travels as its
        // EXTRA_STREAM.
        val send = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The "content" scheme shows the GPX is shared through a content provider rather than as a
        // file path.
        assertEquals("content", uri.scheme)
        assertEquals(track, act.contentResolver.openInputStream(uri)!!.use { GpxIo.parse(it)!! }.geometry.coordinates)
    }

    // A non-GPX file toasts and adds nothing; a GPX adds a route with its distance, exported from the saved copy.
    @Test fun importsGpxAndRejectsOther() {
        app.until { app.hasText("Sparade") }
        click("Sparade"); app.until { app.hasText("Importuj GPX") }
        click("Importuj GPX"); pick(File(act.cacheDir, "bad.gpx").apply { writeText("not a gpx") })
        app.until { ShadowToast.getTextOfLatestToast() == "Nie udało się odczytać GPX" }
        assertEquals(emptyList<String>(), lines())
        // Points are [lon, lat, elevation]; 0.1° of latitude is about 11.1 km, so the track is
        // about 22.2 km.
        val pts = listOf(listOf(17.0, 51.0, 100.0), listOf(17.0, 51.1, 150.0), listOf(17.0, 51.2, 120.0))
        val gpx = pts.joinToString("", "<gpx><trk><trkseg>", "</trkseg></trk></gpx>") { "<trkpt lat=\"${it[1]}\" lon=\"${it[0]}\"><ele>${it[2]}</ele></trkpt>" }
        click("Importuj GPX"); pick(File(act.cacheDir, "in.gpx").apply { writeText(gpx) })
        app.until { lines().size == 1 }
        // Ascent is 50 m: the 100→150 climb counts and the drop to 120 is not subtracted.
        assertEquals(listOf("%.1f km  ↑ 50 m  •  gravel-pl".format(22.2)), lines())
        // Exporting the imported route gives back all three points, elevations included.
        assertEquals(pts, export())
    }
}
