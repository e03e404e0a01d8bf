/*
 * Builds the round-trip planning screen as layers in one Box: a full-size map, a form overlay at
 * the top, a centred spinner while loading, and a route preview panel at the bottom. Everything
 * drawn comes from the view model's state flow, and every user action (long-press, slider,
 * checkbox, generate, save, problem report) is passed back to the view model. A separate
 * problemSent flow reports whether a problem report was sent, and the screen turns that result
 * into a toast.
 */
package pl.daltevo.app.ui.roundtrip

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import pl.daltevo.app.ui.map.MapScreen
import pl.daltevo.app.ui.planner.deviceHash
import pl.daltevo.app.ui.preview.RoutePreviewPanel
import pl.daltevo.app.ui.report.rememberProblemReport

@Composable
fun RoundTripScreen(vm: RoundTripViewModel = hiltViewModel()) {
    val state by vm.state.collectAsState()
    val ctx = LocalContext.current

    // Problem reporting is enabled only once a route exists; the send callback adds a device hash
    // taken from the current context and a fixed "0.1" string to the comment and screenshot.
    val startProblemReport = rememberProblemReport(
        enabled = state.route != null,
        onSend = { comment, screenshot ->
            vm.reportProblem(comment, screenshot, deviceHash(ctx), "0.1")
        },
    )
    val problemSent by vm.problemSent.collectAsState()
    // The effect restarts whenever problemSent changes; null means there is no result to show, so
    // the block returns before making a toast.
    LaunchedEffect(problemSent) {
        val ok = problemSent ?: return@LaunchedEffect
        Toast.makeText(
            ctx,
            if (ok) "Zgłoszenie wysłane — dzięki!" else "Nie udało się wysłać zgłoszenia (brak sieci?)",
            Toast.LENGTH_SHORT,
        ).show()
        // Called after the toast. The effect runs again only when the key changes, so a later
        // result equal to this one would show no toast unless this call changes the value.
        vm.clearProblemSent()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The map comes first in the Box, so the form, spinner and preview panel are drawn over
        // it.
        MapScreen(
            route = state.route,
            onLongPress = { lat, lon -> vm.setStart(lat, lon) },
        )

        // Form overlay
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter),
            tonalElevation = 4.dp,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // toInt truncates rather than rounds, so 57.8 km shows as "~57 km".
                Text(
                    if (state.start == null) "Przytrzymaj na mapie, żeby ustawić start rundy"
                    else "Dystans: ~${state.dystansKm.toInt()} km",
                    style = MaterialTheme.typography.titleSmall,
                )
                Slider(
                    value = state.dystansKm,
                    onValueChange = { vm.setDistance(it) },
                    valueRange = 20f..150f,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = state.viaViewpoint,
                        onCheckedChange = { vm.toggleViewpoint() },
                    )
                    Text("przez punkt widokowy", style = MaterialTheme.typography.bodySmall)
                }
                // The button stays disabled until a start point is set, and again while a
                // generation is loading.
                Button(
                    onClick = { vm.generate() },
                    enabled = state.start != null && !state.loading,
                ) { Text("Generuj rundę") }
                if (state.offline) {
                    Text("Offline — pokazuję ostatnią zapisaną trasę", style = MaterialTheme.typography.bodySmall)
                }
                // Ostrzeżenie, gdy ponad 3% pętli jedzie się w obie strony.
                val route = state.route
                val ov = route?.loopOverlapPct
                // loopOverlapPct is a percentage, and the warning appears only when it is strictly
                // above 3.0.
                if (route != null && ov != null && ov > 3.0) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.secondaryContainer,
                    ) {
                        // The overlap share is turned into kilometres. For example, distanceM
                        // 80000 with ov 5.0 gives 80000 × 5 / 100 / 1000 = 4.0. format uses the
                        // default locale, so the decimal separator may be a comma.
                        val km = "%.1f".format(route.distanceM * ov / 100.0 / 1000.0)
                        Text(
                            "Uwaga: ~$km km tej pętli jedzie się w obie strony " +
                                "(układ dróg nie daje lepszej alternatywy)",
                            modifier = Modifier.padding(10.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        if (state.loading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }

        // The preview panel appears only when there is a route, and it receives the time display
        // setting straight from vm.settings.
        state.route?.let { r ->
            RoutePreviewPanel(
                route = r,
                onSave = { vm.saveRoute() },
                onReportProblem = startProblemReport,
                modifier = Modifier.align(Alignment.BottomCenter),
                timeAsHours = vm.settings.timeAsHours,
            )
        }
    }
}
