// Stand-in for MapLibre: plain JVM replacement of the members the app calls, no rendering.
package org.maplibre.android.style.expressions

/** Expression tree: operator name + arguments (nested Expressions or literal values). */
data class Expression(val operator: String, val arguments: List<Any?>) {
    data class Stop(val value: Any, val output: Expression)

    companion object {
        /**
         * This get keeps the key as a plain string argument, whereas MapLibre wraps it in a
         * literal expression.
         */
        @JvmStatic fun get(key: String) = Expression("get", listOf(key))
        @JvmStatic fun literal(value: String) = Expression("literal", listOf(value))
        @JvmStatic fun literal(value: Boolean) = Expression("literal", listOf(value))
        @JvmStatic fun literal(value: Number) = Expression("literal", listOf(value))
        @JvmStatic fun literal(value: Array<*>) = Expression("literal", listOf(value.toList()))
        @JvmStatic fun stop(value: Any, output: Expression) = Stop(value, output)
        @JvmStatic fun lt(a: Expression, b: Expression) = Expression("<", listOf(a, b))
        @JvmStatic fun switchCase(vararg args: Expression) = Expression("case", args.toList())
        @JvmStatic fun coalesce(vararg args: Expression) = Expression("coalesce", args.toList())

        @JvmStatic
        fun match(input: Expression, default: Expression, vararg stops: Stop) =
            Expression("match", buildList<Any?> {
                add(input)
                stops.forEach { add(it.value); add(it.output) }
                add(default)
            })
    }
}
