/*
 * Converts between GPX XML and RouteResponse. parse walks pull-parser events, collects each track
 * or route point as a lon, lat, optional elevation list, then derives distance, ascent, a time
 * estimate and a thinned elevation profile. write turns the geometry coordinates back into a
 * single-track GPX string in the same lon-first order.
 */
package pl.daltevo.app.data.repo

import android.util.Xml
import java.io.InputStream
import java.util.UUID
import org.xmlpull.v1.XmlPullParser
import pl.daltevo.app.data.api.ElevationPoint
import pl.daltevo.app.data.api.GeoJsonGeometry
import pl.daltevo.app.data.api.RouteResponse
import pl.daltevo.app.ui.map.haversineM

/** GPX import/export. */
object GpxIo {

    /** Parses a GPX document into a [RouteResponse] (client-side stats). */
    fun parse(input: InputStream): RouteResponse? {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        val coords = mutableListOf<List<Double>>()
        var lat: Double? = null
        var lon: Double? = null
        var ele: Double? = null
        // Only elevations read inside a point are used, so other ele elements are ignored.
        var inPt = false
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "trkpt", "rtept" -> {
                        inPt = true
                        lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                        lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                        // Reset so that a point without ele does not inherit the previous point's
                        // value.
                        ele = null
                    }
                    "ele" -> if (inPt) ele = parser.nextText().toDoubleOrNull()
                }
                XmlPullParser.END_TAG -> if (parser.name in listOf("trkpt", "rtept")) {
                    // Points whose lat or lon is missing or not numeric are dropped; coordinates
                    // are stored lon first, as in GeoJSON.
                    if (lat != null && lon != null) coords.add(if (ele != null) listOf(lon, lat, ele) else listOf(lon, lat))
                    inPt = false
                }
            }
            event = parser.next()
        }
        // At least two points are needed to form a line and a distance.
        if (coords.size < 2) return null
        var dist = 0.0
        for (i in 1 until coords.size) dist += haversineM(coords[i - 1], coords[i])
        var ascend = 0.0
        val eles = coords.filter { it.size > 2 }.map { it[2] }
        // Only rises between consecutive points that have an elevation are summed, so 100, 105,
        // 103, 110 gives 5 + 7 = 12.
        for (i in 1 until eles.size) if (eles[i] - eles[i - 1] > 0) ascend += eles[i] - eles[i - 1]
        // Thins the profile to about 200 points, e.g. 1000 points gives step 5; below 400 points
        // the step is 1.
        val step = maxOf(1, coords.size / 200)
        // The time uses 16 km/h, about 4.44 m/s, so 10 km gives 2250 s.
        return RouteResponse(
            id = "gpx-" + UUID.randomUUID().toString().take(8),
            geometry = GeoJsonGeometry(type = "LineString", coordinates = coords),
            distanceM = dist.toInt(),
            ascendM = ascend.toInt(),
            // estimated at 16 km/h
            timeS = (dist / (16.0 / 3.6)).toInt(),
            surfacesPct = emptyMap(),
            elevation = coords.filterIndexed { i, _ -> i % step == 0 }
                .mapIndexed { idx, c -> ElevationPoint(idx, if (c.size > 2) c[2] else null) },
        )
    }

    /** Serializes a route to GPX 1.1. */
    fun write(route: RouteResponse, name: String): String = buildString {
        // The ampersand is replaced first so that the entities added after it are not escaped
        // twice.
        val safeName = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        append("""<gpx version="1.1" creator="rower-app" """)
        append("""xmlns="http://www.topografix.com/GPX/1/1">""")
        append("<trk><name>${safeName}</name><trkseg>")
        for (c in route.geometry.coordinates) {
            // Stored order is lon, lat, but GPX takes them as named attributes.
            val lon = c[0]; val lat = c[1]
            append("""<trkpt lat="$lat" lon="$lon">""")
            if (c.size > 2) append("<ele>${c[2]}</ele>")
            append("</trkpt>")
        }
        append("</trkseg></trk></gpx>")
    }
}
