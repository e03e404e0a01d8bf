// Stand-in for MapLibre: plain JVM replacement of the members the app calls, no rendering.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.Mercator
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

data class CameraPosition(val target: LatLng?, val zoom: Double, val bearing: Double, val tilt: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var bearing = 0.0
        private var tilt = 0.0
        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun bearing(bearing: Double) = apply { this.bearing = bearing }
        fun tilt(tilt: Double) = apply { this.tilt = tilt }
        fun build() = CameraPosition(target, zoom, bearing, tilt)
    }
}

/** Turns the current camera into a new one; width/height are the map view's size in px. */
fun interface CameraUpdate {
    /**
     * Takes the current position and the view size; MapLibre's CameraUpdate instead works out its
     * position from the MapLibreMap.
     */
    fun getCameraPosition(current: CameraPosition, width: Int, height: Int): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate { _, _, _ -> position }

    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Double) =
        CameraUpdate { cur, _, _ -> cur.copy(target = target, zoom = zoom) }

    /** Target = bounds centre; zoom = largest at which the bounds fit the view minus padding. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, paddingPx: Int) = CameraUpdate { cur, w0, h0 ->
        val (w, h) = if (w0 <= 0 || h0 <= 0) 256 to 256 else w0 to h0
        val c = LatLng(
            (bounds.latitudeNorth + bounds.latitudeSouth) / 2,
            (bounds.longitudeEast + bounds.longitudeWest) / 2,
        )
        // Half-extents from the centre in world px at zoom 0.
        val cx = Mercator.x(c.longitude, 0.0)
        val cy = Mercator.y(c.latitude, 0.0)
        val dx = max(abs(Mercator.x(bounds.longitudeEast, 0.0) - cx), abs(Mercator.x(bounds.longitudeWest, 0.0) - cx))
        val dy = max(abs(Mercator.y(bounds.latitudeNorth, 0.0) - cy), abs(Mercator.y(bounds.latitudeSouth, 0.0) - cy))
        val availW = max(1.0, w / 2.0 - paddingPx)
        val availH = max(1.0, h / 2.0 - paddingPx)
        val scale = min(if (dx > 0) availW / dx else Double.MAX_VALUE, if (dy > 0) availH / dy else Double.MAX_VALUE)
        val zoom = if (scale == Double.MAX_VALUE) cur.zoom else (ln(scale) / ln(2.0)).coerceIn(0.0, 22.0)
        CameraPosition(c, zoom, 0.0, 0.0)
    }
}
