// Stand-in for MapLibre: plain JVM replacement of the members the app calls, no rendering.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor() {
    companion object {
        private val instance = MapLibre()

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): MapLibre = instance
    }
}
