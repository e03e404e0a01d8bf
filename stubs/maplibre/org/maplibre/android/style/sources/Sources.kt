// Stand-in for MapLibre: plain JVM replacement of the members the app calls, no rendering.
package org.maplibre.android.style.sources

abstract class Source(val id: String)

class GeoJsonSource(id: String, geoJson: String) : Source(id) {
    private var data = geoJson
    val geoJson: String get() = data

    fun setGeoJson(geoJson: String) { data = geoJson }
}

class VectorSource(id: String, val url: String) : Source(id)
