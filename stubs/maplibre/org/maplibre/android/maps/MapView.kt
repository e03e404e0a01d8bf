// Stand-in for MapLibre: plain JVM replacement of the members the app calls, no rendering.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/** Plain view with a map-like background; taps become map click / long-click events. */
class MapView(context: Context) : View(context) {
    private val map = MapLibreMap(this)
    private var downTime = 0L
    private var downX = 0f
    private var downY = 0f

    init {
        setBackgroundColor(Color.rgb(0xE4, 0xEC, 0xE0))
    }

    /**
     * Empty here; in MapLibre these drive the map's renderer.
     */
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downTime = event.eventTime
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val long = event.eventTime - downTime >= ViewConfiguration.getLongPressTimeout()
                map.dispatchTap(PointF(downX, downY), long)
            }
        }
        return true
    }
}
