/*
 * Shows the saved routes from the view model's routes state as cards, and handles GPX import,
 * export to a user-chosen file and sharing through a chooser. Import hands the picked document's
 * input stream to vm.importGpx and shows its success flag as a toast. Export has two steps:
 * vm.exportGpx supplies the bytes, pendingExport holds them until the CreateDocument launcher
 * returns a Uri, then they are written and cleared. Share writes the same bytes to a cache file
 * and sends a FileProvider content Uri.
 */
package pl.daltevo.app.ui.saved

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import pl.daltevo.app.data.db.SavedRouteEntity
import java.io.File

@Composable
fun SavedRoutesScreen(vm: SavedRoutesViewModel = hiltViewModel()) {
    val routes by vm.routes.collectAsState()
    val ctx = LocalContext.current
    // Holds the exported bytes between the exportGpx callback and the save picker's result; plain
    // remember keeps it across recomposition but not across a configuration change.
    var pendingExport by remember { mutableStateOf<ByteArray?>(null) }

    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/gpx+xml")
    ) { uri: Uri? ->
        val bytes = pendingExport
        if (uri != null && bytes != null) {
            // If openOutputStream returns null the write is silently skipped; use closes the
            // stream after writing.
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
        }
        pendingExport = null
    }

    // Import .gpx
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // The stream may be null if the resolver cannot open the uri; the view model's
            // callback result decides which toast appears.
            vm.importGpx(ctx.contentResolver.openInputStream(uri)) { ok ->
                Toast.makeText(
                    ctx,
                    if (ok) "Trasa zaimportowana" else "Nie udało się odczytać GPX",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    LazyColumn(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        item {
            Row {
                Button(onClick = {
                    importLauncher.launch(arrayOf(
                        "application/gpx+xml",
                        "application/xml",
                        "text/xml",
                        "application/octet-stream"
                    ))
                }) { Text("Importuj GPX") }
            }
        }
        // Keying by id keeps each card tied to its route when the list changes; LazyColumn throws
        // if two routes share an id.
        items(routes, key = { it.id }) { r ->
            SavedRouteCard(
                route = r,
                onExport = {
                    vm.exportGpx(r) { bytes ->
                        pendingExport = bytes
                        // pendingExport must be set before launch so the result callback finds the
                        // bytes; the route name becomes the suggested file name.
                        exportLauncher.launch("${r.name}.gpx")
                    }
                },
                onShare = {
                    vm.exportGpx(r) { bytes ->
                        val f = File(ctx.cacheDir, "${r.name}.gpx").apply { writeBytes(bytes) }
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "application/gpx+xml"
                            putExtra(
                                Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile(ctx, "pl.daltevo.app.fileprovider", f)
                            )
                            // Lets the receiving app read the content Uri; the authority string
                            // must match the app's declared FileProvider.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        ctx.startActivity(Intent.createChooser(intent, "Wyślij do Auto"))
                    }
                },
                onDelete = { vm.delete(r) }
            )
        }
    }
}

@Composable
private fun SavedRouteCard(
    route: SavedRouteEntity,
    onExport: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit = {}
) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(route.name, style = MaterialTheme.typography.titleMedium)
            // For distanceM 12345 the line starts "12.3 km"; format uses the default locale, so a
            // Polish locale prints "12,3 km".
            Text(
                "%.1f km  ↑ %d m  •  %s".format(
                    route.distanceM / 1000.0, route.ascendM, route.profile
                ),
                style = MaterialTheme.typography.bodySmall
            )
            Row { TextButton(onClick = onExport) { Text("Eksport") }
                  TextButton(onClick = onShare) { Text("Wyślij do Auto") }
                  TextButton(onClick = onDelete) { Text("Usuń") } }
        }
    }
}
