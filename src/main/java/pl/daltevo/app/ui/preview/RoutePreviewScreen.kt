/*
 * Renders the summary panel for one planned route from a RouteResponse. The sections appear top to
 * bottom: legal-issue cards, a distance/ascent/time row, the surface bar, the elevation chart or a
 * fallback note, up to eight POIs, warnings, and an action row. The only state kept here is the
 * `reporting` flag, which swaps the surface-report button for three class buttons and is cleared
 * once a class is sent. Each optional callback that is non-null adds its own button. poiLabel
 * turns POI kind codes into Polish labels.
 */
package pl.daltevo.app.ui.preview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.daltevo.app.R
import pl.daltevo.app.data.api.RouteResponse
import pl.daltevo.app.ui.planner.formatDuration

/**
 * Panel podglądu trasy: problemy prawne, dystans/przewyższenie/czas,
 * podział nawierzchni, profil wysokości, POI po drodze i ostrzeżenia.
 */
@Composable
fun RoutePreviewPanel(
    route: RouteResponse,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
    /** "Zgłoś nawierzchnię": gdy podane, panel pokazuje wybór klasy
        (paved/gravel/dirt) i wywołuje callback z wybraną klasą. */
    onReportSurface: ((String) -> Unit)? = null,
    /** "Zgłoś problem": gdy podane, panel pokazuje przycisk wywołujący callback. */
    onReportProblem: (() -> Unit)? = null,
    timeAsHours: Boolean = true,
) {
    // Remembered across recompositions but not saved across configuration changes. When false, a
    // single report button is shown; when true, the three class buttons replace it until one is
    // tapped.
    var reporting by remember { mutableStateOf(false) }
    Surface(
        modifier = modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        tonalElevation = 4.dp,
    ) {
        // Capping the height at 380dp before adding verticalScroll keeps a long route inside the
        // panel. Content taller than that scrolls instead of pushing the sheet up.
        Column(
            Modifier
                .padding(16.dp)
                .heightIn(max = 380.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Each legal issue gets its own error-coloured card, in list order, above the stats.
            // An empty list adds nothing.
            for (issue in route.legalIssues) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) { LegalIssueContent(issue) }
            }
            Row(verticalAlignment = Alignment.Top) {
                // Converts metres to kilometres with one decimal, e.g. 12345 becomes "12.3 km".
                // format uses the default locale, so a Polish device shows "12,3 km".
                Stat("%.1f km".format(route.distanceM / 1000.0))
                Spacer(Modifier.width(16.dp))
                Stat("↑ ${route.ascendM} m")
                Spacer(Modifier.width(16.dp))
                // The "~" marks the time as an estimate. timeAsHours is only passed through to
                // formatDuration.
                Stat("~${formatDuration(route.timeS, timeAsHours)}")
            }
            Spacer(Modifier.height(8.dp))
            SurfaceBreakdownBar(route.surfacesPct)
            Spacer(Modifier.height(8.dp))
            // A profile needs at least two points that have an elevation. For example, three
            // samples where only one has a non-null ele show the fallback text. The chart itself
            // still receives the full list, nulls included.
            if (route.elevation.count { it.ele != null } >= 2) {
                ElevationChart(route.elevation, route.distanceM)
            } else {
                Text(
                    stringResource(R.string.no_elevation_data),
                    color = Color.Gray,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Punkty POI po drodze (najwyżej 8).
            if (route.pois.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text("Po drodze", style = MaterialTheme.typography.titleSmall)
                // POIs beyond the eighth are dropped without any indication. The rest keep the
                // order given by the response.
                for (poi in route.pois.take(8)) {
                    Row(
                        modifier = Modifier.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The fixed 52dp width keeps every label aligned in one column, whatever
                        // length the km value has.
                        Text("${poi.atKm} km", modifier = Modifier.width(52.dp), style = MaterialTheme.typography.labelMedium)
                        Column {
                            Row {
                                // The name is added in Polish quotes only when present. Kind
                                // "water" with no name shows just "Woda pitna".
                                Text(
                                    poiLabel(poi.kind) + (poi.name?.let { " „$it”" } ?: ""),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                if (poi.sponsored) {
                                    Spacer(Modifier.width(6.dp))
                                    Text("PROMOWANE", color = Color(0xFFB8860B), style = MaterialTheme.typography.labelSmall)
                                }
                            }
                            // Descriptions are shown only for sponsored POIs. A description on an
                            // unsponsored POI is ignored.
                            if (poi.sponsored && poi.description != null) {
                                Text(poi.description, color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
            }
            if (route.warnings.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.warnings_header), style = MaterialTheme.typography.titleSmall)
                for (w in route.warnings) {
                    Row(
                        modifier = Modifier.padding(vertical = 3.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            Icons.Filled.Warning,
                            contentDescription = null,
                            tint = if ((w.dangerScore ?: 0) >= 3) Color(0xFFEA4335) else Color(0xFFFBBC04),
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(
                                "${w.fromKm}–${w.toKm} km" + if (w.estimated) " (szacunek)" else "",
                                style = MaterialTheme.typography.labelMedium
                            )
                            Text(w.description, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            // The save button is always present. The report buttons depend on their callbacks.
            Row(verticalAlignment = Alignment.Top) {
                TextButton(onClick = onSave) { Text(stringResource(R.string.route_save)) }
                if (onReportSurface != null) {
                    if (!reporting) {
                        TextButton(onClick = { reporting = true }) { Text(stringResource(R.string.route_report_surface)) }
                    } else {
                        // Each pair is the class code sent to onReportSurface and the label shown
                        // to the user. Tapping sends the code, not the label, and then resets
                        // reporting so the single button returns.
                        listOf("paved" to "asfalt", "gravel" to "szuter", "dirt" to "gruntowa")
                            .forEach { (klasa, label) ->
                                TextButton(onClick = {
                                    onReportSurface(klasa); reporting = false
                                }) { Text(label) }
                            }
                    }
                }
                if (onReportProblem != null) {
                    TextButton(onClick = onReportProblem) { Text(stringResource(R.string.route_report_problem)) }
                }
            }
        }
    }
}

/**
 * Unknown kinds come back unchanged, so a new code shows as raw text instead of failing.
 */
fun poiLabel(kind: String) = when (kind) {
    "viewpoint" -> "Punkt widokowy"
    "peak" -> "Szczyt"
    "castle" -> "Zamek/ruiny"
    "water" -> "Woda pitna"
    "shelter" -> "Wiata/schronienie"
    "food" -> "Gastronomia"
    "repair" -> "Stacja naprawy"
    "bike_shop" -> "Serwis rowerowy"
    "picnic" -> "Miejsce piknikowe"
    else -> kind
}

/**
 * Gives the three headline figures one shared text style.
 */
@Composable
private fun Stat(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}
