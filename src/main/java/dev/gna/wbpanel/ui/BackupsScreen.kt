/*
 * Shows a backup panel driven entirely by one Stack.State snapshot: a settings group, a
 * storage-place picker, then one group of backup rows per site. Every action is forwarded to
 * Stack, and nothing changes locally except which backup is open. Rows set the shared selection,
 * which opens a dialog that offers restore or delete. Restore takes two steps: a tap on the
 * restore link arms it, and the confirm button then runs it.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Backup
import dev.gna.wbpanel.hosting.BackupStore
import dev.gna.wbpanel.hosting.Stack
import androidx.compose.runtime.State

// Backup settings, the per-site backup lists, and the restore and delete dialog for a selected backup.
@Composable
fun BackupsScreen(state: Stack.State, back: () -> Unit) {
    // While Stack reports any busy task, every switch, cell and picker below is disabled.
    val idle = state.busy == null
    // The MutableState object itself is passed to SiteBackupRows so a row can open the dialog,
    // while selected reads and writes the same value here.
    val selectedState = remember { mutableStateOf<Backup?>(null) }
    var selected by selectedState
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        NavBar(title = stringResource(R.string.backups), subtitle = stringResource(R.string.home), onBack = back)
        Page {
            Activity(state)
            Group(footer = stringResource(R.string.backups_footer, 10, 7)) {
                Cell(title = stringResource(R.string.backup_daily)) {
                    IosSwitch(
                        checked = state.autoBackup,
                        enabled = idle,
                        desc = stringResource(R.string.backup_daily),
                        onChange = { Stack.setAutoBackup(it) },
                    )
                }
                // The missing-SD note appears only when no target has the key "sd".
                if (state.backupTargets.none { it.first == "sd" }) {
                    Cell(title = stringResource(R.string.backup_sd), line = stringResource(R.string.backup_no_sd))
                }
                Cell(
                    title = stringResource(R.string.backup_all_now),
                    tint = ios.blue,
                    separator = false,
                    enabled = idle && state.sites.isNotEmpty(),
                    onClick = { Stack.backup(null) },
                )
            }
            Group(header = stringResource(R.string.backup_place)) {
                // Targets are key-to-label pairs. If a key repeats, toMap keeps the last label.
                val available = state.backupTargets.toMap()
                BackupStore.PLACES.forEachIndexed { i, place ->
                    val label = when (place) {
                        "sd" -> stringResource(R.string.backup_sd)
                        "device" -> stringResource(R.string.backup_device)
                        else -> stringResource(R.string.backup_place_both)
                    }
                    val here = state.backupPlace == place
                    // Only "device" is selectable without an SD target, so every other place,
                    // including the combined one, needs an "sd" entry.
                    val selectable = place == "device" || "sd" in available
                    // The subtitle shows the target's label, or the no-SD message if that key is
                    // absent. The "both" place has no subtitle. Tapping the place already chosen
                    // does nothing.
                    Cell(
                        title = label,
                        line = if (place == "both") null else available[place] ?: stringResource(R.string.backup_no_sd),
                        enabled = idle && selectable,
                        accessory = if (here) "✓" else null,
                        accessoryColor = ios.blue,
                        separator = i < BackupStore.PLACES.lastIndex,
                        onClick = { if (!here) Stack.setBackupPlace(place) },
                    )
                }
            }
            // A site with no backups still gets a group, and mine is then empty.
            state.sites.forEach { site ->
                val mine = state.backups.filter { it.site == site.id }
                Group(header = site.name) {
                    SiteBackupRows(mine, idle, site, selectedState)
                }
            }
        }
    }
    // Copies the delegated property into a local val so it can be smart-cast to non-null below.
    val backup = selected
    if (backup != null) {
        // The flag is remembered inside this branch, so it is dropped when selected becomes null
        // and each newly opened dialog starts unarmed.
        var restoring by remember { mutableStateOf(false) }
        // This is null when no current site matches the backup's site id, and the restore link and
        // warning are then hidden.
        val target = state.sites.firstOrNull { it.id == backup.site }
        // The same button is either Close or a destructive Restore, depending on whether restore
        // was armed by tapping the link in the body.
        IosDialog(
            title = backupDate(backup),
            confirmText = if (restoring) stringResource(R.string.backup_restore) else stringResource(R.string.close),
            onConfirm = {
                if (restoring) {
                    // Restore is addressed by site name and backup id. If the site is gone, the
                    // dialog simply closes.
                    if (target != null) Stack.restoreBackup(target.name, backup.id)
                    restoring = false
                    selected = null
                } else {
                    selected = null
                }
            },
            onDismiss = { selected = null },
            destructive = restoring,
        ) {
            Text(backupDetails(backup), color = ios.secondary, fontSize = 14.sp)
            if (!restoring && target != null) Text(stringResource(R.string.backup_restore), Modifier.clickable { restoring = true }.padding(vertical = 4.dp), color = ios.blue, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (restoring && target != null) Text(stringResource(R.string.backup_restore_warn, target.name), color = ios.red, fontSize = 14.sp)
            // This note appears only while restore is not armed and at least one dependent exists,
            // with the count passed into the text.
            if (!restoring && backup.dependents > 0) Text(stringResource(R.string.backup_delete_chain, backup.dependents), color = ios.secondary, fontSize = 14.sp)
            // Delete runs at once, with no second step, and closes the dialog.
            if (!restoring) Text(stringResource(R.string.backup_delete), Modifier.clickable { Stack.deleteBackup(backup.id); selected = null }.padding(vertical = 4.dp), color = ios.red, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}
