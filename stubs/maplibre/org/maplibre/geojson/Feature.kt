// Stand-in for MapLibre: plain JVM replacement of the members the app calls, no rendering.
package org.maplibre.geojson

/** A rendered Point feature, as returned by queryRenderedFeatures. */
data class Feature(val lon: Double, val lat: Double)
