// Stand-in for MapLibre: plain JVM replacement of the members the app calls, no rendering.
package org.maplibre.android.maps

import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

/** A loaded style: the base uri/json it came from plus the sources and layers added to it. */
class Style internal constructor(val uri: String?, val json: String?) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        internal var uri: String? = null
        internal var json: String? = null
        fun fromUri(uri: String) = apply { this.uri = uri }
        fun fromJson(json: String) = apply { this.json = json }
    }

    private val sources = LinkedHashMap<String, Source>()
    private val layers = mutableListOf<Layer>()

    fun addSource(source: Source) { sources[source.id] = source }

    fun addLayer(layer: Layer) { layers += layer }

    fun addLayerBelow(layer: Layer, belowId: String) {
        val i = layers.indexOfFirst { it.id == belowId }
        if (i < 0) layers += layer else layers.add(i, layer)
    }

    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?
}
