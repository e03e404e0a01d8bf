package pl.daltevo.app

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.maplibre.android.maps.MapView
import org.robolectric.Shadows.shadowOf
import pl.daltevo.app.data.repo.dataStore
import pl.daltevo.app.stub.StandInServer

/** Starts the stand-in server, points the app at it (rower.host), then launches MainActivity. */
class AppRule : TestRule {
    val server = StandInServer()
    val compose = createAndroidComposeRule<MainActivity>()

    override fun apply(base: Statement, description: Description): Statement {
        // The compose rule runs inside this statement, so the server is up and rower.host is set
        // before MainActivity launches.
        val inner = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                // DataStore keeps one instance per process: start each test from default settings.
                runBlocking { ApplicationProvider.getApplicationContext<Context>().dataStore.edit { it.clear() } }
                server.start()
                System.setProperty("rower.host", server.url)
                // Cleanup runs in finally, so a failing test still stops the server and clears the
                // property for the next test.
                try { inner.evaluate() } finally { server.stop(); System.clearProperty("rower.host") }
            }
        }
    }

    /** Runs the main looper (and its delays) until [cond] holds; network answers arrive on other threads. */
    fun until(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Advancing the Robolectric clock by 100 ms runs posted delays. The real sleep below
            // gives network threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
            if (cond()) return
            // The deadline is checked after the condition, so a condition met on the last pass
            // still succeeds.
            check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs} ms" }
            Thread.sleep(20)
        }
    }

    fun hasText(text: String) = compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true))
        .fetchSemanticsNodes().isNotEmpty()

    /**
     * The search is depth-first and takes the first MapView; the !! throws if none is in the
     * window.
     */
    fun mapView(): MapView = find(compose.activity.window.decorView)!!

    private fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
    }

    /** Press on the map at a fraction of its size; long = held past the long-press timeout. */
    fun pressMap(fx: Float, fy: Float, long: Boolean = true) {
        val m = mapView()
        val t = SystemClock.uptimeMillis()
        val x = m.width * fx
        val y = m.height * fy
        m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // The UP time of t+1000 versus t+50 is what makes this a long press or a tap.
        m.dispatchTouchEvent(MotionEvent.obtain(t, t + if (long) 1000 else 50, MotionEvent.ACTION_UP, x, y, 0))
        compose.waitForIdle()
    }
}
