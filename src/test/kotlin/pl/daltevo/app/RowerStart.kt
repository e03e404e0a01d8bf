package pl.daltevo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not part of the test suite): runs RowerApp and MainActivity under Robolectric against the
 * stand-in server and writes the first screen to target/rower-start.png.
 * mvn test -Dtest=RowerStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class RowerStart {
    @get:Rule val app = AppRule()

    @Test fun start() {
        // Waits for "Sparade" so the first screen is drawn before the capture.
        app.until { app.hasText("Sparade") }
        val view = app.compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Relative to the working directory; PNG is lossless, so the quality 100 is ignored.
        File("target/rower-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/rower-start.png (${view.width}x${view.height})")
    }
}
