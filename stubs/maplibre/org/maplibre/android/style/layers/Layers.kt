// Stand-in for MapLibre: plain JVM replacement of the members the app calls, no rendering.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String, val sourceId: String) {
    private val properties = LinkedHashMap<String, PropertyValue<*>>()
    private var filterExpr: Expression? = null
    var sourceLayer = ""
    var minZoom = 0f

    @Suppress("UNCHECKED_CAST")
    val visibility: PropertyValue<String>
        get() = properties["visibility"] as PropertyValue<String>? ?: PropertyValue("visibility", "visible")

    fun setProperties(vararg props: PropertyValue<*>) = props.forEach { properties[it.name] = it }

    /**
     * The filter is only stored here and nothing reads it, while MapLibre applies it to choose
     * which features the layer draws.
     */
    fun setFilter(filter: Expression) { filterExpr = filter }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg props: PropertyValue<*>) = apply { setProperties(*props) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg props: PropertyValue<*>) = apply { setProperties(*props) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg props: PropertyValue<*>) = apply { setProperties(*props) }
}

object PropertyFactory {
    @JvmStatic fun lineColor(v: String) = PropertyValue("line-color", v)
    @JvmStatic fun lineWidth(v: Float) = PropertyValue("line-width", v)
    @JvmStatic fun lineOpacity(v: Float) = PropertyValue("line-opacity", v)
    @JvmStatic fun lineDasharray(v: Expression) = PropertyValue("line-dasharray", v)
    @JvmStatic fun circleRadius(v: Float) = PropertyValue("circle-radius", v)
    @JvmStatic fun circleColor(v: String) = PropertyValue("circle-color", v)
    @JvmStatic fun circleColor(v: Expression) = PropertyValue("circle-color", v)
    @JvmStatic fun circleStrokeColor(v: String) = PropertyValue("circle-stroke-color", v)
    @JvmStatic fun circleStrokeWidth(v: Float) = PropertyValue("circle-stroke-width", v)
    @JvmStatic fun textField(v: Expression) = PropertyValue("text-field", v)
    @JvmStatic fun textFont(v: Array<String>) = PropertyValue("text-font", v)
    @JvmStatic fun textSize(v: Float) = PropertyValue("text-size", v)
    @JvmStatic fun textOffset(v: Array<Float>) = PropertyValue("text-offset", v)
    @JvmStatic fun textColor(v: String) = PropertyValue("text-color", v)
    @JvmStatic fun textHaloColor(v: String) = PropertyValue("text-halo-color", v)
    @JvmStatic fun textHaloWidth(v: Float) = PropertyValue("text-halo-width", v)
    @JvmStatic fun visibility(v: String) = PropertyValue("visibility", v)
}
