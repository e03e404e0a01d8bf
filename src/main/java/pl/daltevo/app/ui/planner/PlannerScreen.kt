/*
 * Builds the planner screen from a view model's state: a map underneath, a top bar of actions and
 * status, and at the bottom either live navigation figures or a preview of the planned route, plus
 * an optional settings sheet. User actions go straight to view-model methods, and the screen
 * redraws from the state flows it collects. Location permission is held in local state, and
 * granting it restarts the effect that registers a GPS listener. That listener's fixes feed both
 * the map dot and the view model. A voice navigator is created for the screen and handed to the
 * view model while the screen is shown.
 */
package pl.daltevo.app.ui.planner

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import java.security.MessageDigest
import pl.daltevo.app.ui.map.MapScreen
import pl.daltevo.app.ui.map.VoiceNavigator
import pl.daltevo.app.ui.preview.RoutePreviewPanel
import pl.daltevo.app.ui.report.rememberProblemReport
import pl.daltevo.app.ui.settings.ProfileSheet

/** Anonimowy identyfikator urządzenia: SHA-256 z ANDROID_ID + nazwy pakietu. */
@SuppressLint("HardwareIds")
fun deviceHash(context: Context): String {
    val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    // The secure ID and the package name are joined before hashing, so another package on the same
    // device yields a different hash.
    val digest = MessageDigest.getInstance("SHA-256").digest((id + context.packageName).toByteArray())
    // Each of SHA-256's 32 bytes becomes two lowercase hex digits, giving a 64-character string.
    return digest.joinToString("") { "%02x".format(it) }
}

/**
 * The GPS request below runs only inside the granted branch of the location effect.
 */
@SuppressLint("MissingPermission")
@Composable
fun PlannerScreen(vm: PlannerViewModel = hiltViewModel()) {
    val state by vm.state.collectAsState()
    val offlineMapState by vm.offlineMapState.collectAsState()
    val ctx = LocalContext.current

    var showSettings by remember { mutableStateOf(false) }
    // Passed to MapScreen as a counter: each press of "Moja pozycja" raises it, so the parameter
    // changes even when the location has not.
    var centerOnUserTick by remember { mutableIntStateOf(0) }
    // The last GPS fix is kept here so it can be drawn as the user's position and used as the
    // start point when rerouting.
    var lastLocation by remember { mutableStateOf<Location?>(null) }
    // Starts from the permission held right now; afterwards only the launcher result below changes
    // it.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // The result writes granted, which is the key of the location effect, so a grant registers the
    // listener without leaving the screen.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted = it }

    // Głos nawigacji żyje tyle co ekran.
    DisposableEffect(Unit) {
        // The voice object is assigned to the view model before the disposal result is built; that
        // result runs when the screen leaves composition.
        val voice = VoiceNavigator(ctx)
        vm.voice = voice
        VoiceNavigatorDisposer(vm, voice)
    }

    // GPS przy zgodzie: kropka pozycji, „Moja pozycja” i nawigacja.
    DisposableEffect(granted) {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Each fix updates both the local position and the view model, so the map dot and
        // navigation progress come from the same fix.
        val listener = LocationListener { loc ->
            lastLocation = loc
            vm.onLocation(loc)
        }
        if (granted) {
            // Asks for GPS fixes about once per second with no minimum distance, so a rider
            // standing still keeps getting updates.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener)
        }
        // Runs whenever granted changes or the screen goes away, removing the old listener before
        // a new effect run registers another.
        onDispose { lm.removeUpdates(listener) }
    }

    // The action is null while there is no route, so the preview panel gets no report action then.
    val startProblemReport = rememberProblemReport(
        enabled = state.route != null,
        onSend = { comment, screenshot ->
            vm.reportProblem(comment, screenshot, deviceHash(ctx), "0.1")
        },
    )
    val problemSent by vm.problemSent.collectAsState()
    LaunchedEffect(problemSent) {
        // problemSent stays null until a report finishes and then holds true or false; the effect
        // acts only on those result values.
        val ok = problemSent ?: return@LaunchedEffect
        Toast.makeText(
            ctx,
            if (ok) "Zgłoszenie wysłane — dzięki!" else "Nie udało się wysłać zgłoszenia (brak sieci?)",
            Toast.LENGTH_SHORT,
        ).show()
        // Resetting to null lets the next result, even another true, change the key again and
        // raise a new toast.
        vm.clearProblemSent()
    }

    // Children are stacked in order, so the map lies beneath the top bar, the spinner and the
    // bottom panel.
    Box(modifier = Modifier.fillMaxSize()) {
        // A long press adds a waypoint, and the camera follows the rider only while navigating.
        MapScreen(
            route = state.route,
            onLongPress = vm::addWaypoint,
            waypoints = state.waypoints,
            onWaypointTap = vm::selectWaypoint,
            showSurfaces = state.showSurfaces,
            showPois = state.showPois,
            userLocation = lastLocation,
            followLocation = state.navigating,
            centerOnUserTick = centerOnUserTick,
        )

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter),
            tonalElevation = 4.dp,
        ) {
            Column(modifier = Modifier.padding(8.dp)) {
                // The action buttons scroll sideways when they do not fit the width.
                Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                    TextButton(onClick = { showSettings = true }) { Text("Ustawienia") }
                    TextButton(onClick = { vm.toggleSurfaces() }) { Text("Nawierzchnie") }
                    TextButton(onClick = { vm.togglePois() }) { Text("POI") }
                    TextButton(onClick = { vm.removeLastWaypoint() }) { Text("Cofnij") }
                    TextButton(onClick = { vm.clear() }) { Text("Wyczyść") }
                    if (state.editingWaypoint != null) {
                        TextButton(onClick = { vm.deleteSelectedWaypoint() }) { Text("Usuń punkt") }
                    }
                    // The permission prompt and the counter bump happen in one click, so the map
                    // is asked to centre even before any grant or fix exists.
                    TextButton(onClick = {
                        if (!granted) permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        centerOnUserTick++
                    }) { Text("Moja pozycja") }
                }
                val editing = state.editingWaypoint
                // The first matching case wins: with no waypoints the hint shows even offline, and
                // a selected waypoint outranks both offline messages.
                val status = when {
                    state.waypoints.isEmpty() -> "Przytrzymaj na mapie, żeby dodać punkt"
                    // editingWaypoint is a zero-based index, so index 1 reads "Punkt 2".
                    editing != null -> "Punkt ${editing + 1} zaznaczony — przytrzymaj mapę, żeby go przesunąć"
                    state.offline && state.offlineComputed -> "Offline — trasa wyznaczona na telefonie"
                    state.offline -> "Offline — pokazuję ostatnią zapisaną trasę"
                    else -> null
                }
                status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                state.error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // Without permission, one click both opens the prompt and starts navigation; fixes
                // arrive only after the grant restarts the location effect.
                if (state.route != null) {
                    Button(onClick = {
                        if (state.navigating) {
                            vm.stopNavigation()
                        } else {
                            if (!granted) permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                            vm.startNavigation()
                        }
                    }) { Text(if (state.navigating) "Stop" else "Start nawigacji") }
                }
            }
        }

        if (state.loading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }

        // Copied to a local value so that the null check below smart-casts it for the preview
        // panel.
        val route = state.route
        // While navigating, the live panel takes the bottom slot and the route preview is hidden.
        if (state.navigating) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter),
                tonalElevation = 4.dp,
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    state.remainingM?.let {
                        // Metres are shown as kilometres with one decimal, so 12345 becomes 12.3;
                        // the default locale picks the decimal separator.
                        Text("Pozostało: %.1f km".format(it / 1000.0), style = MaterialTheme.typography.titleMedium)
                    }
                    val turn = state.nextTurnText
                    // The turn line appears only when both the instruction and its distance are
                    // known.
                    if (turn != null && state.nextTurnDistM != null) {
                        Text("$turn za ${state.nextTurnDistM} m")
                    }
                    if (state.offRoute) {
                        Text("Zjechałeś z trasy", color = MaterialTheme.colorScheme.error)
                        // With no fix received yet, the reroute button does nothing.
                        Button(onClick = { lastLocation?.let { vm.rerouteFrom(it) } }) { Text("Przelicz trasę") }
                    }
                }
            }
        } else if (route != null) {
            // The saved route's name uses the first eight characters of the route id.
            RoutePreviewPanel(
                route = route,
                onSave = { vm.saveCurrentRoute("Trasa ${route.id.take(8)}") },
                onReportSurface = { klasa -> vm.reportSurface(klasa, deviceHash(ctx)) },
                onReportProblem = startProblemReport,
                modifier = Modifier.align(Alignment.BottomCenter),
                timeAsHours = state.settings.timeAsHours,
            )
        }
    }

    // The settings sheet is composed after the Box, outside it, and closes only through its
    // dismiss callback.
    if (showSettings) {
        ProfileSheet(
            settings = state.settings,
            onChange = vm::updateSettings,
            onDismiss = { showSettings = false },
            offlineMapState = offlineMapState,
            onDownloadMap = { vm.downloadOfflineMap() },
            onDeleteMap = vm::deleteOfflineMap,
        )
    }
}
