/*
 * Builds Compose rows for a site's backup list and for traffic totals, each drawn with Cell. The
 * backup-now row calls Stack.backup with the site name. Tapping a backup row stores that backup in
 * the shared selected state. The restore handler reads a separate confirmation flag, then always
 * clears selected. Every byte count shown passes through dataSize.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Backup
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.hosting.TrafficPeriods
import dev.gna.wbpanel.tr
import java.util.Locale
import androidx.compose.foundation.layout.size

private fun backupsScreenLambda1(selected: MutableState<Backup?>): Backup? = selected.value

@Composable
internal fun ColumnScope.SiteBackupRows(backups: List<Backup>, enabled: Boolean, site: Site, selected: MutableState<Backup?>) {
    // Keyed on site, so the click lambda is rebuilt only when the site changes, not on every
    // recomposition.
    val onBackup: () -> Unit = remember(site) {
        { Stack.backup(site.name) }
    }
    // The divider under this row appears only when backup rows follow it.
    Cell(stringResource(R.string.backup_now), titleColor = ios.blue, divider = backups.isNotEmpty(), enabled = enabled, onClick = onBackup)
    backups.forEachIndexed { index, backup ->
        val onSelect = remember(backup) {
            { selectBackup(selected, backup) }
        }
        // Only the last backup row gets no divider.
        Cell(backupDate(backup), subtitle = backupDetails(backup), multiline = true, divider = index < backups.lastIndex, enabled = enabled, onClick = onSelect)
    }
}

/**
 * Passing null clears the selection; the restore handler does this after a restore or a cancel.
 */
private fun selectBackup(selected: MutableState<Backup?>, backup: Backup?) {
    selected.value = backup
}

private fun restoreConfirmed(restoreChecked: MutableState<Boolean>): Boolean = restoreChecked.value

private fun backupsScreenLambda43(restoreChecked: MutableState<Boolean>, value: Boolean) {
    restoreChecked.value = value
}

// Restores the chosen backup only when the confirmation was checked, then closes the dialog
private fun backupsScreenLambda440(site: Site?, backup: Backup, restoreChecked: MutableState<Boolean>, selected: MutableState<Backup?>) {
    // A null site also skips the restore, but the selection is still cleared below.
    if (restoreConfirmed(restoreChecked) && site != null) {
        Stack.restoreBackup(site.name, backup.id)
    }
    selectBackup(selected, null)
}

// The last 19 characters of the id hold the timestamp, e.g. "2024-01-31_12-30-00"
internal fun backupDate(backup: Backup): String = backup.id.takeLast(19).let { it.substring(0, 10) + "  " + it.substring(11).replace('-', ':') }

@Composable
internal fun backupDetails(backup: Backup): String = listOfNotNull(
    dataSize(backup.size),
    stringResource(if (backup.full) R.string.backup_full else R.string.backup_incremental),
    stringResource(R.string.backup_with_db).takeIf { backup.hasDatabase },
    backup.places.joinToString(" + ", transform = remember {
        { place: String -> if (place == "sd") tr(R.string.backup_sd) else tr(R.string.backup_device) }
    })
).joinToString(" · ")

/**
 * Thresholds are powers of 1024 and formatting follows the device locale. For example, 1_572_864
 * bytes gives "1.5 MB" and 2048 gives "2 KB".
 */
fun dataSize(bytes: Long): String = when {
    bytes >= 1_073_741_824L -> "%.2f GB".format(Locale.getDefault(), bytes / 1_073_741_824.0)
    bytes >= 1_048_576L -> "%.1f MB".format(Locale.getDefault(), bytes / 1_048_576.0)
    else -> "%.0f KB".format(Locale.getDefault(), bytes / 1024.0)
}

@Composable
fun TrafficRows(periods: TrafficPeriods) {
    // Periods are listed in fixed order, and only the final row lacks a divider.
    val list = listOf(
        stringResource(R.string.traffic_today) to periods.today,
        stringResource(R.string.traffic_week) to periods.week,
        stringResource(R.string.traffic_month) to periods.month,
        stringResource(R.string.traffic_all) to periods.all
    )
    list.forEachIndexed { index, (label, bytes) ->
        Cell(
            label, subtitle = "↓ ${dataSize(bytes.rx)}   ↑ ${dataSize(bytes.tx)}",
            value = dataSize(bytes.total), divider = index < list.lastIndex
        )
    }
}

@Composable
fun SiteTrafficRows(periods: TrafficPeriods) {
    // Same layout as TrafficRows, limited to today and all-time.
    val list = listOf(
        stringResource(R.string.traffic_today) to periods.today,
        stringResource(R.string.traffic_all) to periods.all
    )
    list.forEachIndexed { index, (label, bytes) ->
        Cell(
            label, subtitle = "↓ ${dataSize(bytes.rx)}   ↑ ${dataSize(bytes.tx)}",
            value = dataSize(bytes.total), divider = index < list.lastIndex
        )
    }
}
