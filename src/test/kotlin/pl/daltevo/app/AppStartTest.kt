/*
 * Checks that the app opens on the planner and that each bottom tab switches screens, waiting for
 * a text unique to each screen before the next click.
 */
package pl.daltevo.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val app = AppRule()

    @Test fun startsOnPlannerAndSwitchesTabs() {
        app.until { app.hasText("Przytrzymaj na mapie, żeby dodać punkt") }
        app.compose.onNodeWithText("Rundtur").performClick()
        app.until { app.hasText("Przytrzymaj na mapie, żeby ustawić start rundy") }
        app.compose.onNodeWithText("Sparade").performClick()
        app.until { app.hasText("Importuj GPX") }
        app.compose.onNodeWithText("Plan").performClick()
        // "Nawierzchnie" is a planner top-bar button, so seeing it proves the planner is back.
        app.until { app.hasText("Nawierzchnie") }
    }
}
