/*
 * Shows a MapLibre map inside Compose and keeps its GeoJSON sources and layers in step with the
 * route, waypoints, location and the layer toggles passed in. The one-time setup effect picks a
 * base style, adds every source and layer in the style callback, and only then publishes the Style
 * through styleReady. Each later LaunchedEffect is keyed on styleReady, so it does nothing until
 * the style exists and runs again once it loads. The helpers below turn coordinate lists into
 * GeoJSON strings, cut warning spans out of the route by distance, and measure great-circle
 * distances.
 */
package pl.daltevo.app.ui.map

import android.graphics.RectF
import android.location.Location
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.VectorSource
import pl.daltevo.app.data.api.RouteResponse
import pl.daltevo.app.data.api.Waypoint

/**
 * Remote style URI, used only when no non-empty offline tile file exists.
 */
private const val BASE_STYLE = "https://tiles.openfreemap.org/styles/liberty"

/**
 * Empty collection used to create sources and to clear them when there is nothing to show.
 */
private const val EMPTY_FC = """{"type":"FeatureCollection","features":[]}"""

private const val SRC_ROUTE = "route-src"

private const val SRC_WARN = "route-warn-src"

private const val SRC_WPTS = "waypoints-src"

private const val SRC_LOC = "location-src"

private const val SRC_SURFACE = "surface-src"

/** Mapa bazowa OpenFreeMap + warstwa trasy. */
@Composable
fun MapScreen(
    route: RouteResponse?,
    onLongPress: (lat: Double, lon: Double) -> Unit,
    modifier: Modifier = Modifier,
    waypoints: List<Waypoint> = emptyList(),
    userLocation: Location? = null,
    followLocation: Boolean = false,
    centerOnUserTick: Int = 0,
    showSurfaces: Boolean = false,
    showPois: Boolean = false,
    onWaypointTap: ((Int) -> Unit)? = null,
) {
    val context = LocalContext.current
    // The MapView is created once per composition and survives recompositions; AndroidView at the
    // end only hosts this same instance.
    val mapView = remember {
        MapView(context)
    }
    // Keyed on Unit, so the view is started and resumed once on entry, then paused, stopped and
    // destroyed in that order when MapScreen leaves composition.
    DisposableEffect(Unit) {
        mapView.onStart()
        mapView.onResume()
        onDispose {
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }

    // Set only after the listeners are attached; camera effects that run before that skip their
    // animations through the null-safe calls.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    // Holds the loaded Style, not a flag: the effects below read sources and layers from it, and
    // each one returns early while it is null.
    var styleReady by remember { mutableStateOf<Style?>(null) }

    // rememberUpdatedState: listenery mapy zawsze widzą najnowsze callbacki
    // i punkty, bez ponownej konfiguracji stylu przy każdej rekompozycji.
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    val currentOnWaypointTap by rememberUpdatedState(onWaypointTap)
    val currentWaypoints by rememberUpdatedState(waypoints)

    LaunchedEffect(Unit) {
        // Baza: pmtiles z dysku jeśli pobrane (offline), inaczej URL stylu.
        // Źródła i warstwy dodajemy w callbacku setStyle niezależnie od bazy.
        val offline = File(context.filesDir, "dolnoslaskie.pmtiles")
        // The offline branch is taken only when the file exists and has at least one byte.
        val stylebuilder = if (offline.exists() && offline.length() > 0)
            Style.Builder().fromJson(offlineStyleJson(offline.absolutePath))
        else
            Style.Builder().fromUri(BASE_STYLE)
        // getMapAsync defers everything below until the map object is ready; setStyle then loads
        // asynchronously, so the camera and listeners may be set before the style callback runs.
        mapView.getMapAsync { m ->
            m.setStyle(stylebuilder) { style ->
                style.addSource(GeoJsonSource(SRC_ROUTE, EMPTY_FC))
                style.addSource(GeoJsonSource(SRC_WARN, EMPTY_FC))
                style.addSource(GeoJsonSource(SRC_WPTS, EMPTY_FC))
                style.addSource(GeoJsonSource(SRC_LOC, EMPTY_FC))
                style.addLayer(
                    LineLayer("route-line", SRC_ROUTE).withProperties(
                        PropertyFactory.lineColor("#1A73E8"),
                        PropertyFactory.lineWidth(4f),
                    ),
                )
                // Ostrzeżenia trasy — pogrubiony czerwony overlay na trasie.
                style.addLayer(
                    LineLayer("route-warn", SRC_WARN).withProperties(
                        PropertyFactory.lineColor("#EA4335"),
                        PropertyFactory.lineWidth(6f),
                    ),
                )
                // Punkty przejściowe — nad trasą, pod kropką lokalizacji.
                style.addLayer(
                    CircleLayer("waypoints", SRC_WPTS).withProperties(
                        PropertyFactory.circleRadius(7f),
                        PropertyFactory.circleColor("#1A73E8"),
                        PropertyFactory.circleStrokeColor("#FFFFFF"),
                        PropertyFactory.circleStrokeWidth(2f),
                    ),
                )
                // Lokalizacja jazdy — kropka z białą obwódką.
                style.addLayer(
                    CircleLayer("user-loc", SRC_LOC).withProperties(
                        PropertyFactory.circleRadius(8f),
                        PropertyFactory.circleColor("#4285F4"),
                        PropertyFactory.circleStrokeColor("#FFFFFF"),
                        PropertyFactory.circleStrokeWidth(3f),
                    ),
                )
                // Nawierzchnie i POI — domyślnie ukryte.
                addSurfaceLayers(style)
                // Must follow the waypoints layer, because both POI layers are inserted below it;
                // addSurfaceLayers likewise needs route-line to exist already.
                addPoiLayers(style)
                // Publishing the style here is what triggers the first real run of every effect
                // keyed on styleReady.
                styleReady = style
            }
            // Initial view, replaced once a route is fitted or location following starts.
            m.cameraPosition = CameraPosition.Builder()
                .target(LatLng(50.9, 16.6))
                .zoom(9.0)
                .build()
            m.addOnMapLongClickListener { latLng ->
                currentOnLongPress(latLng.latitude, latLng.longitude)
                // Returning true consumes the long press so no other long-click listener receives
                // it.
                true
            }
            // Krótki tap: najbliższy punkt przejściowy w zasięgu 24 px.
            // Zwraca true gdy złapał punkt — inaczej zdarzenie idzie dalej.
            m.addOnMapClickListener { latLng ->
                val onTap = currentOnWaypointTap ?: return@addOnMapClickListener false
                // The 24 px padding is applied in screen pixels, so the hit box is 48×48 px at
                // every zoom level.
                val pt = m.projection.toScreenLocation(latLng)
                val pad = 24f
                val rect = RectF(
                    pt.x - pad, pt.y - pad, pt.x + pad, pt.y + pad,
                )
                // Only the waypoints layer is queried. This decides whether any waypoint was hit;
                // which one is then chosen by distance.
                val hits = m.queryRenderedFeatures(rect, "waypoints")
                if (hits.isEmpty()) return@addOnMapClickListener false
                // Picks the waypoint nearest in metres to the tapped LatLng; the coordinates are
                // passed as lon,lat pairs, which is the order haversineM expects.
                val idx = currentWaypoints.withIndex().minByOrNull { (_, w) ->
                    haversineM(listOf(w.lon, w.lat), listOf(latLng.longitude, latLng.latitude))
                }?.index ?: return@addOnMapClickListener false
                onTap(idx)
                true
            }
            // Assigned last, so the effects use the map only after the listeners are attached.
            map = m
        }
    }

    // Trasa → źródła mapy; dopasuj kamerę do geometrii.
    LaunchedEffect(route, styleReady) {
        // Runs when the route changes and again when the style first loads, so a route that
        // arrives before the style is still drawn.
        val style = styleReady ?: return@LaunchedEffect
        val coords = route?.geometry?.coordinates
        style.getSourceAs<GeoJsonSource>(SRC_ROUTE)?.setGeoJson(
            if (coords != null) lineFeature(coords) else EMPTY_FC
        )
        // Each warning becomes zero or one slice of whole segments; with no route geometry,
        // sliceByKm gets an empty list and returns nothing, which clears the warning source.
        val warnLines = (route?.warnings ?: emptyList()).flatMap { w ->
            sliceByKm(coords ?: emptyList(), w.fromKm, w.toKm)
        }
        style.getSourceAs<GeoJsonSource>(SRC_WARN)?.setGeoJson(
            if (warnLines.isNotEmpty()) multiLineFeature(warnLines) else EMPTY_FC
        )
        // Podczas jazdy kamera śledzi pozycję, nie cały przebieg trasy.
        if (coords != null && coords.size > 1 && !followLocation) {
            // GeoJSON positions are [lon, lat], so index 1 is latitude and index 0 is longitude.
            val lats = coords.map { it[1] }
            val lons = coords.map { it[0] }
            // LatLngBounds.from takes north, east, south, west; 90 is the padding in pixels.
            // followLocation is not a key, so its value is read only when the route or style
            // changes.
            map?.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    LatLngBounds.from(lats.max(), lons.max(), lats.min(), lons.min()),
                    90,
                ),
            )
        }
    }

    // Punkty przejściowe → źródło mapy.
    LaunchedEffect(waypoints, styleReady) {
        // Empty waypoint lists are written as EMPTY_FC, so removing every waypoint clears the
        // circles.
        val source = styleReady?.getSourceAs<GeoJsonSource>(SRC_WPTS) ?: return@LaunchedEffect
        source.setGeoJson(if (waypoints.isEmpty()) EMPTY_FC else pointsFeature(waypoints))
    }

    // Lokalizacja jazdy → kropka + podążanie kamery (tryb jazdy).
    LaunchedEffect(userLocation, followLocation, styleReady) {
        // A null location leaves the source untouched, so the last dot position stays on the map.
        val loc = userLocation ?: return@LaunchedEffect
        styleReady?.getSourceAs<GeoJsonSource>(SRC_LOC)?.setGeoJson(
            """{"type":"Feature","geometry":{"type":"Point","coordinates":[${loc.longitude},${loc.latitude}]}}"""
        )
        // Each new fix animates over 800 ms at zoom 16 with a 30° tilt; when followLocation turns
        // off, the camera simply stops moving.
        if (followLocation) {
            map?.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(LatLng(loc.latitude, loc.longitude))
                        .zoom(16.0)
                        // Obrót mapy w stronę jazdy (0 = północ u góry).
                        .bearing(if (loc.hasBearing()) loc.bearing.toDouble() else 0.0)
                        .tilt(30.0)
                        .build(),
                ),
                800,
            )
        }
    }

    // POI: widoczność kropek i etykiet.
    LaunchedEffect(showPois, styleReady) {
        // The layers are created hidden, so this effect is what shows them; getLayer returning
        // null skips a missing id without error.
        val style = styleReady ?: return@LaunchedEffect
        listOf("poi-circles", "poi-labels").forEach { id ->
            style.getLayer(id)?.setProperties(
                PropertyFactory.visibility(
                    if (showPois) "visible" else "none",
                ),
            )
        }
    }

    // Toggle nawierzchni.
    LaunchedEffect(showSurfaces, styleReady) {
        val style = styleReady ?: return@LaunchedEffect
        listOf("surf-paved", "surf-gravel", "surf-dirt").forEach { id ->
            style.getLayer(id)?.setProperties(
                PropertyFactory.visibility(
                    if (showSurfaces) "visible" else "none",
                ),
            )
        }
    }

    // Jednorazowo na żądanie: przelot kamery na pozycję.
    LaunchedEffect(centerOnUserTick) {
        // The tick acts as a counter: each change relaunches the effect, and values of 0 or below
        // are skipped, so the map does not fly on first composition.
        if (centerOnUserTick <= 0) return@LaunchedEffect
        // Reads userLocation as it is at relaunch time; without a fix, the tick does nothing.
        val loc = userLocation ?: return@LaunchedEffect
        map?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(loc.latitude, loc.longitude), 14.0,
            ),
        )
    }

    // The factory returns the remembered instance, so the same view is reused rather than
    // recreated.
    AndroidView(factory = { mapView }, modifier = modifier.fillMaxSize())
}

/**
 * Wycina fragment trasy między fromKm a toKm, całymi segmentami
 * (bez interpolacji na granicach).
 */
fun sliceByKm(coords: List<List<Double>>, fromKm: Double, toKm: Double): List<List<List<Double>>> {
    // At least one segment is needed to produce a line.
    if (coords.size < 2) return emptyList()
    // Converted to metres to match the haversineM accumulator.
    val fromM = fromKm * 1000
    val toM = toKm * 1000
    var acc = 0.0
    val slice = mutableListOf<List<Double>>()
    for (i in 1 until coords.size) {
        val d = haversineM(coords[i - 1], coords[i])
        // A segment is kept when its far end reaches fromM and its start has not passed toM.
        // Example with 400 m segments and 0.5–1.0 km: segment 1 (0–400) is skipped, segment 2
        // (400–800) adds points 1 and 2, segment 3 (800–1200) adds point 3, then acc = 1200 > 1000
        // stops the loop.
        if (acc + d >= fromM && acc <= toM) {
            // The start point of the first matching segment is added only once; later segments add
            // only their end points, so the slice stays continuous.
            if (slice.isEmpty()) slice.add(coords[i - 1])
            slice.add(coords[i])
        }
        acc += d
        // Stopping early means only one contiguous slice is ever returned per warning.
        if (acc > toM) break
    }
    // Wrapped in a list so the result feeds straight into multiLineFeature.
    return if (slice.size >= 2) listOf(slice) else emptyList()
}

/**
 * Inputs are [lon, lat] in degrees, and only the first two elements are read. Example: [0,0] to
 * [0,1] gives one degree of latitude, about 111,195 m.
 */
fun haversineM(a: List<Double>, b: List<Double>): Double {
    // Mean Earth radius in metres, so the result is in metres.
    val r = 6_371_000.0
    val dLat = Math.toRadians(b[1] - a[1])
    val dLon = Math.toRadians(b[0] - a[0])
    val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
        Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) *
        Math.sin(dLon / 2) * Math.sin(dLon / 2)
    // atan2 of sqrt(h) and sqrt(1−h) gives half the central angle; multiplying by 2r turns it into
    // arc length.
    return 2 * r * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h))
}

/**
 * Emits [lon,lat] pairs and drops any further elements, such as altitude.
 */
private fun coordsJson(coords: List<List<Double>>) =
    coords.joinToString(",", "[", "]") { "[${it[0]},${it[1]}]" }

private fun lineFeature(coords: List<List<Double>>) =
    """{"type":"Feature","geometry":{"type":"LineString","coordinates":${coordsJson(coords)}}}"""

/**
 * Each slice becomes one line of a single MultiLineString feature, so all warnings share one
 * source.
 */
private fun multiLineFeature(lines: List<List<List<Double>>>) =
    """{"type":"Feature","geometry":{"type":"MultiLineString","coordinates":[""" +
        lines.joinToString(",") { coordsJson(it) } + """]}}"""

/**
 * One Point feature per waypoint, in list order; the tap handler's index refers to the same
 * waypoints list.
 */
private fun pointsFeature(wpts: List<Waypoint>) = """{"type":"FeatureCollection","features":[""" +
    wpts.joinToString(",") { w ->
        """{"type":"Feature","geometry":{"type":"Point","coordinates":[${w.lon},${w.lat}]}}"""
    } + """]}"""

/**
 * POI: kolorowe kropki + etykiety od zoomu 13.
 * Warstwy domyślnie ukryte; widoczność przełącza showPois.
 */
private fun addPoiLayers(style: Style) {
    // Vector tile source; the layers below read its "pois" source layer.
    style.addSource(
        VectorSource(
            "pois-src", "https://tiles.example/tiles/pois",
        ),
    )
    // Kolory wg rodziny: widoki fiolet, szczyty i zamki brąz, woda niebieska,
    // serwis pomarańcz, schronienia zieleń, jedzenie czerwień, reszta jasny fiolet.
    val color = Expression.match(
        Expression.get("kind"),
        Expression.literal("#9575cd"),
        Expression.stop("viewpoint", Expression.literal("#7b1fa2")),
        Expression.stop("peak", Expression.literal("#5d4037")),
        Expression.stop("water", Expression.literal("#0288d1")),
        Expression.stop("repair", Expression.literal("#e65100")),
        Expression.stop("bike_shop", Expression.literal("#e65100")),
        Expression.stop("shelter", Expression.literal("#2e7d32")),
        Expression.stop("picnic", Expression.literal("#2e7d32")),
        Expression.stop("castle", Expression.literal("#6d4c41")),
        Expression.stop("food", Expression.literal("#c62828")),
    )
    // Inserted below waypoints, so POIs draw above the route and warning lines but under waypoints
    // and the location dot. The first argument of match is the fallback colour for unlisted kinds.
    style.addLayerBelow(
        CircleLayer("poi-circles", "pois-src").apply {
            sourceLayer = "pois"
            setProperties(
                PropertyFactory.circleRadius(5f),
                PropertyFactory.circleColor(color),
                PropertyFactory.circleStrokeColor("#ffffff"),
                PropertyFactory.circleStrokeWidth(1.5f),
                PropertyFactory.visibility("none"),
            )
        },
        "waypoints",
    )
    // Offset 1.1 ems downward places the label under its circle.
    style.addLayerBelow(
        SymbolLayer("poi-labels", "pois-src").apply {
            sourceLayer = "pois"
            // Below zoom 13 only the circles can appear, even when showPois is on.
            minZoom = 13f
            setProperties(
                PropertyFactory.textField(
                    Expression.get("name"),
                ),
                PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
                PropertyFactory.textSize(10f),
                PropertyFactory.textOffset(arrayOf(0f, 1.1f)),
                PropertyFactory.textColor("#444444"),
                PropertyFactory.textHaloColor("#ffffff"),
                PropertyFactory.textHaloWidth(1.2f),
                PropertyFactory.visibility("none"),
            )
        },
        "waypoints",
    )
}

/**
 * Trzy warstwy nawierzchni (utwardzona, szutrowa, gruntowa): pewne
 * (conf ≥ 0.7 lub brak conf) pełna linia, niepewne przerywana.
 * Wszystkie domyślnie ukryte.
 */
private fun addSurfaceLayers(style: Style) {
    style.addSource(
        VectorSource(
            SRC_SURFACE, "https://tiles.example/tiles/tiles_surface",
        ),
    )
    // Each def yields one line layer; the ids must match the list in the showSurfaces effect, or
    // that toggle misses the layer.
    val defs = listOf(
        SurfaceLayerDef("surf-paved", arrayOf("paved"), "#8a8a8a"),
        SurfaceLayerDef("surf-gravel", arrayOf("gravel"), "#2e9e44"),
        SurfaceLayerDef("surf-dirt", arrayOf("dirt"), "#a06a3a"),
    )
    defs.forEach { d ->
        val layer = LineLayer(d.id, SRC_SURFACE)
        layer.sourceLayer = "tiles_surface"
        // Keeps a feature only when surface_final equals the first class; any other value, or a
        // missing one, falls to the false default and is filtered out.
        layer.setFilter(
            Expression.match(
                Expression.get("surface_final"),
                Expression.literal(false),
                Expression.stop(
                    d.classes[0], Expression.literal(true),
                ),
            ),
        )
        // Example: conf 0.5 is below 0.7, so the line is dashed with 2 and 1.5 line-width units;
        // conf missing becomes 1.0, so [1, 0] draws a solid line.
        layer.setProperties(
            PropertyFactory.lineColor(d.color),
            PropertyFactory.lineWidth(2.5f),
            PropertyFactory.lineOpacity(0.85f),
            // dasharray: niepewne (conf < 0.7) przerywana.
            PropertyFactory.lineDasharray(
                Expression.switchCase(
                    Expression.lt(
                        Expression.coalesce(
                            Expression.get("conf"),
                            Expression.literal(1.0),
                        ),
                        Expression.literal(0.7),
                    ),
                    Expression.literal(arrayOf(2f, 1.5f)),
                    Expression.literal(arrayOf(1f, 0f)),
                ),
            ),
            PropertyFactory.visibility("none"),
        )
        // Placed below route-line, so surfaces never cover the route.
        style.addLayerBelow(layer, "route-line")
    }
}

/**
 * Only classes[0] is read by addSurfaceLayers.
 */
private data class SurfaceLayerDef(val id: String, val classes: Array<String>, val color: String)
