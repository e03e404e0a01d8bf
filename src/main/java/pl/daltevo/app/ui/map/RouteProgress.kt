/*
 * Measures a rider's progress along a route given as [lon, lat] points. Each segment is placed in
 * metres around the current location, so the rider sits at the origin, and the segment nearest the
 * rider is chosen. The remaining length is the unused share of that segment plus every later
 * segment, each measured with haversineM; a route of fewer than two points gives null.
 */
package pl.daltevo.app.ui.map

import android.location.Location

/** Postęp jazdy: dystans do celu i odległość od trasy (metry). */
data class RouteProgress(val remainingM: Double, val distToRouteM: Double)

/**
 * Rzutuje pozycję na najbliższy odcinek trasy ([lon, lat] …) w lokalnym
 * układzie metrycznym (equirectangular wokół pozycji).
 */
fun routeProgress(coords: List<List<Double>>, location: Location): RouteProgress? {
    if (coords.size < 2) return null
    val mPerDeg = Math.PI / 180.0 * 6_371_000.0
    val cosLat = Math.cos(Math.toRadians(location.latitude))
    fun x(c: List<Double>) = (c[0] - location.longitude) * cosLat * mPerDeg
    fun y(c: List<Double>) = (c[1] - location.latitude) * mPerDeg

    var best = 0
    var bestT = 0.0
    var bestD = Double.MAX_VALUE
    for (i in 1 until coords.size) {
        val ax = x(coords[i - 1]); val ay = y(coords[i - 1])
        val dx = x(coords[i]) - ax; val dy = y(coords[i]) - ay
        val len2 = dx * dx + dy * dy
        // t is the clamped fraction along the segment where it comes closest to the origin (the
        // rider). A zero-length segment uses its start.
        val t = if (len2 > 0) (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0) else 0.0
        val d = Math.hypot(ax + t * dx, ay + t * dy)
        // Strict < keeps the first segment when two are equally near.
        if (d < bestD) { bestD = d; best = i; bestT = t }
    }
    /**
     * E.g. t = 0.25 on a segment for which haversineM gives 400 adds 300 m before the later
     * segments.
     */
    var remaining = (1 - bestT) * haversineM(coords[best - 1], coords[best])
    for (i in best + 1 until coords.size) remaining += haversineM(coords[i - 1], coords[i])
    return RouteProgress(remainingM = remaining, distToRouteM = bestD)
}
