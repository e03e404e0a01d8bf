/*
 * Hilt application class that initializes MapLibre once at process start, before any activity
 * shows a map.
 */
package pl.daltevo.app

import android.app.Application
import dagger.hilt.android.HiltAndroidApp
import org.maplibre.android.MapLibre

@HiltAndroidApp(Application::class)
class RowerApp : Hilt_RowerApp() {
    override fun onCreate() {
        super.onCreate()
        MapLibre.getInstance(this)
    }
}
