// Stand-in for MapLibre: plain JVM replacement of the members the app calls, no rendering.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    companion object {
        /**
         * No values are checked here, unlike MapLibre, which throws IllegalArgumentException for
         * NaN or out-of-range latitudes and for north below south.
         */
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) =
            LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}
