// Stand-in for MapLibre: plain JVM replacement of the members the app calls, no rendering.
package org.maplibre.android.maps

import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import org.maplibre.geojson.Feature
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

class MapLibreMap internal constructor(private val view: View) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnMapLongClickListener {
        fun onMapLongClick(point: LatLng): Boolean
    }

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)
    var style: Style? = null
        private set
    val projection = Projection(this)
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val longClickListeners = mutableListOf<OnMapLongClickListener>()

    /** View size in px; 256x256 while the view is not laid out. */
    internal val width get() = if (view.width > 0 && view.height > 0) view.width else 256
    internal val height get() = if (view.width > 0 && view.height > 0) view.height else 256

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val s = Style(builder.uri, builder.json)
        style = s
        // Here the callback runs at once, inside setStyle. MapLibre loads the style asynchronously
        // and calls back later.
        callback.onStyleLoaded(s)
    }

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }

    fun addOnMapLongClickListener(listener: OnMapLongClickListener) { longClickListeners += listener }

    fun animateCamera(update: CameraUpdate) {
        // The camera jumps straight to its new position, whereas MapLibre animates there over
        // time. The overload that takes a duration ignores that duration.
        cameraPosition = update.getCameraPosition(cameraPosition, width, height)
    }

    @Suppress("UNUSED_PARAMETER")
    fun animateCamera(update: CameraUpdate, durationMs: Int) = animateCamera(update)

    /** Point features of the GeoJSON sources of the given (visible) layers that lie inside rect. */
    fun queryRenderedFeatures(rect: RectF, vararg layerIds: String): List<Feature> {
        val s = style ?: return emptyList()
        val out = mutableListOf<Feature>()
        for (id in layerIds) {
            val layer = s.getLayer(id) ?: continue
            if (layer.visibility.value == "none" || cameraPosition.zoom < layer.minZoom) continue
            val src = s.getSourceAs<Source>(layer.sourceId) as? GeoJsonSource ?: continue
            // Only Point geometries from GeoJSON sources are tested, against this camera
            // projection. MapLibre queries what it has actually rendered, including lines and
            // polygons.
            for (f in points(JSONObject(src.geoJson))) {
                val p = projection.toScreenLocation(LatLng(f.lat, f.lon))
                if (p.x >= rect.left && p.x <= rect.right && p.y >= rect.top && p.y <= rect.bottom) out += f
            }
        }
        return out
    }

    internal fun dispatchTap(point: PointF, long: Boolean) {
        val latLng = projection.fromScreenLocation(point)
        if (long) longClickListeners.any { it.onMapLongClick(latLng) }
        else clickListeners.any { it.onMapClick(latLng) }
    }

    private fun points(json: JSONObject): List<Feature> = when (json.optString("type")) {
        "FeatureCollection" -> json.getJSONArray("features").let { a ->
            (0 until a.length()).flatMap { points(a.getJSONObject(it)) }
        }
        "Feature" -> json.optJSONObject("geometry")?.let { points(it) } ?: emptyList()
        "Point" -> json.getJSONArray("coordinates").let { listOf(Feature(it.getDouble(0), it.getDouble(1))) }
        else -> emptyList()
    }
}

/** Web-Mercator projection of the camera: camera target at the view centre, bearing ignored. */
class Projection internal constructor(private val map: MapLibreMap) {
    fun toScreenLocation(latLng: LatLng): PointF {
        val cam = map.cameraPosition
        val t = cam.target ?: LatLng(0.0, 0.0)
        val x = Mercator.x(latLng.longitude, cam.zoom) - Mercator.x(t.longitude, cam.zoom) + map.width / 2.0
        val y = Mercator.y(latLng.latitude, cam.zoom) - Mercator.y(t.latitude, cam.zoom) + map.height / 2.0
        return PointF(x.toFloat(), y.toFloat())
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val cam = map.cameraPosition
        val t = cam.target ?: LatLng(0.0, 0.0)
        val size = Mercator.worldSize(cam.zoom)
        val x = point.x - map.width / 2.0 + Mercator.x(t.longitude, cam.zoom)
        val y = point.y - map.height / 2.0 + Mercator.y(t.latitude, cam.zoom)
        val lat = Math.toDegrees(atan(sinh(PI * (1 - 2 * y / size))))
        return LatLng(lat, x / size * 360.0 - 180.0)
    }
}

/** World pixel coordinates: world size 512 * 2^zoom px. */
internal object Mercator {
    fun worldSize(zoom: Double) = 512.0 * 2.0.pow(zoom)

    fun x(lon: Double, zoom: Double) = (lon + 180.0) / 360.0 * worldSize(zoom)

    fun y(lat: Double, zoom: Double): Double {
        val r = Math.toRadians(lat)
        return (1 - ln(tan(PI / 4 + r / 2)) / PI) / 2 * worldSize(zoom)
    }
}
