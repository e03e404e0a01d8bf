/*
 * Shows a modal bottom sheet for editing route-profile settings and the offline-map download. The
 * sheet keeps no state of its own: every control reads from the passed `settings` and, on input,
 * calls `onChange` with a `copy` that differs in one field. The caller must feed that copy back in
 * as `settings`, or the control will not move. The offline-map section only displays
 * `offlineMapState` and forwards taps to `onDownloadMap` or `onDeleteMap`, whose defaults do
 * nothing. `slopeHint` supplies the wording after the slope value, and `ProfileCard` draws each
 * selectable profile tile.
 */
package pl.daltevo.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.daltevo.app.R
import pl.daltevo.app.data.repo.OfflineMapState
import pl.daltevo.app.ui.planner.ProfileSettings

/**
 * Bottom sheet z ustawieniami profilu trasy:
 * - wybór profilu (gravel-pl / spokojnie / mtb-pl)
 * - suwak "avoidPaved" (aktywny tylko dla gravel-pl)
 * - max slope (3% – 15%)
 * - format czasu i mapa offline
 */
@Composable
fun ProfileSheet(
    settings: ProfileSettings,
    onChange: (ProfileSettings) -> Unit,
    onDismiss: () -> Unit,
    offlineMapState: OfflineMapState = OfflineMapState.Missing,
    onDownloadMap: () -> Unit = {},
    onDeleteMap: () -> Unit = {},
) {
    // `onDismiss` runs when the user dismisses the sheet, and nothing here saves or reverts
    // `settings` at that point. Every change has already gone out through `onChange`.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each card is marked selected by comparing `settings.profile` with the same
                // literal its click writes, so the two strings must stay identical. A profile
                // value matching none of the three literals leaves no card highlighted.
                // `weight(1f)` on each card splits the row into equal thirds.
                ProfileCard(
                    title = stringResource(R.string.profile_gravel),
                    subtitle = "Unikaj asfaltu, preferuj szutry i drogi leśne",
                    selected = settings.profile == "gravel-pl",
                    modifier = Modifier.weight(1f),
                    onClick = { onChange(settings.copy(profile = "gravel-pl")) },
                )
                ProfileCard(
                    title = stringResource(R.string.profile_calm),
                    subtitle = "Asfalt i drogi rowerowe, byle bez ruchu",
                    selected = settings.profile == "spokojnie",
                    modifier = Modifier.weight(1f),
                    onClick = { onChange(settings.copy(profile = "spokojnie")) },
                )
                ProfileCard(
                    title = stringResource(R.string.profile_mtb),
                    subtitle = "Singletracki do mtb:scale 3",
                    selected = settings.profile == "mtb-pl",
                    modifier = Modifier.weight(1f),
                    onClick = { onChange(settings.copy(profile = "mtb-pl")) },
                )
            }
            Spacer(Modifier.height(16.dp))

            Text(stringResource(R.string.avoid_paved_label), style = MaterialTheme.typography.titleSmall)
            // The slider has no `valueRange`, so it uses the default 0..1 range. It is disabled
            // for any profile other than "gravel-pl", but its value stays in `settings`. Switching
            // back to gravel therefore restores the earlier position.
            Slider(
                value = settings.avoidPavedSlider,
                onValueChange = { onChange(settings.copy(avoidPavedSlider = it)) },
                enabled = settings.profile == "gravel-pl",
            )
            Spacer(Modifier.height(16.dp))

            // `toInt()` truncates the value, which is harmless because the slider below only stops
            // on whole numbers. For example, 7f is shown as "7%" followed by the second hint from
            // `slopeHint`.
            Text(stringResource(R.string.max_slope_label) + ": ${settings.maxSlope.toInt()}%  " +
                    slopeHint(settings.maxSlope), style = MaterialTheme.typography.titleSmall)
            // `steps = 11` adds eleven inner stops between the ends of 3..15, giving 13 positions:
            // 3, 4, … 15, one per whole percent.
            Slider(
                value = settings.maxSlope,
                onValueChange = { onChange(settings.copy(maxSlope = it)) },
                valueRange = 3f..15f,
                steps = 11,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.time_format_label),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                Switch(
                    checked = settings.timeAsHours,
                    onCheckedChange = { onChange(settings.copy(timeAsHours = it)) },
                )
            }
            // The example line under the switch follows `timeAsHours`, so it changes as soon as
            // the caller passes back the updated settings.
            Text(
                if (settings.timeAsHours) "np. 1 h 25 min" else "np. 85 min",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(16.dp))

            // ── mapa offline ───────────────────────────────────────────────────
            Text("Mapa offline (Dolny Śląsk)", style = MaterialTheme.typography.titleSmall)
            // Each state gets its own UI. Missing shows a download button, Downloading shows
            // `progressPct`, Ready shows `sizeMb` with a delete button, and Error shows `message`
            // with a retry button.
            when (val s = offlineMapState) {
                is OfflineMapState.Missing -> {
                    TextButton(onClick = onDownloadMap) { Text("Pobierz mapę (~230 MB)") }
                }
                is OfflineMapState.Downloading -> {
                    Text(
                        "Pobieranie… ${s.progressPct}%",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                is OfflineMapState.Ready -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Pobrana (${s.sizeMb} MB) — mapa działa bez sieci; " +
                                "wyznaczanie tras nadal wymaga internetu",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton(onClick = onDeleteMap) { Text("Usuń") }
                    }
                }
                is OfflineMapState.Error -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Błąd: ${s.message}",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Retry from the error state calls the same `onDownloadMap` as the first
                        // download. The caller therefore handles both cases in one place.
                        TextButton(onClick = onDownloadMap) { Text("Ponów") }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Each branch tests an inclusive upper bound, checked in order. With the slider's whole numbers,
 * 3–5 get the first hint, 6–8 the second, 9–11 the third and 12–15 the last. Values below 3 also
 * fall into the first branch.
 */
fun slopeHint(slope: Float): String = when {
    slope <= 5f  -> "(spokojnie, jak najmniej wysiłku)"
    slope <= 8f  -> "(umiarkowanie)"
    slope <= 11f -> "(kondycyjnie)"
    else         -> "(bez litości)"
}

@Composable
private fun ProfileCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // `selected` only changes the container colour, primaryContainer versus surfaceVariant. The
    // card itself keeps no state and passes taps straight to `onClick`.
    Card(
        onClick = onClick,
        modifier = modifier,
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer
                             else MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(subtitle, style = MaterialTheme.typography.bodySmall)
        }
    }
}
