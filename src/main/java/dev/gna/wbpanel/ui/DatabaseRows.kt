/*
 * Builds Compose UI for sites and their databases: the body of the remove-site dialog, a color for
 * each database engine, and a run of info cells for one database. The dialog body reads and writes
 * two caller-owned states. DatabaseRows emits its cells in a fixed order, and its clickable cells
 * copy their value through a local helper.
 */
package dev.gna.wbpanel.ui

import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Database
import dev.gna.wbpanel.hosting.DbEngine
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr

// Body of the remove-site dialog: the two states hold whether the site files and its database
// are removed along with the site.
@Composable
private fun ColumnScope.RemoveSiteDialogContent(
    site: Site,
    removeFiles: MutableState<Boolean>,
    removeDb: MutableState<Boolean>,
) {
    Text(stringResource(R.string.remove_site_body), color = ios.label)
    CheckRow(stringResource(R.string.remove_site_files), removeFiles.value) { removeFiles.value = it }
    // The database checkbox appears only when the site has a database name.
    if (site.dbName != null) {
        CheckRow(
            stringResource(R.string.remove_site_db, site.dbName ?: ""),
            removeDb.value,
        ) { removeDb.value = it }
    }
    // Both messages include the site path, so the user sees which folder is deleted or kept.
    val warn = if (removeFiles.value) {
        stringResource(R.string.remove_site_files_warn, Stack.sitePath(site))
    } else {
        stringResource(R.string.remove_site_files_keep, Stack.sitePath(site))
    }
    Text(
        warn,
        color = if (removeFiles.value) ios.red else ios.secondary,
        fontSize = 14.sp,
    )
    // The database warning needs both the checked state and a database name.
    if (removeDb.value && site.dbName != null) {
        Text(
            stringResource(R.string.remove_site_db_warn, site.dbName ?: "", site.dbEngine.label),
            color = ios.red,
            fontSize = 14.sp,
        )
    }
}

/**
 * MariaDB gets the litespeed color; every other engine gets the python color.
 */
@Composable
internal fun engineColor(engine: DbEngine) =
    if (engine == DbEngine.MARIADB) ios.litespeed else ios.python

@Composable
internal fun DatabaseRows(d: Database, showPassword: Boolean = true) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Puts the text on the clipboard, then shows a short toast so the copy is confirmed.
    fun copy(text: String) {
        clipboard.setText(AnnotatedString(text))
        Toast.makeText(context, tr(R.string.copied), Toast.LENGTH_SHORT).show()
    }
    // The engine cell has no click handler, so its label cannot be copied.
    Cell(stringResource(R.string.engine), value = d.engine.label)
    Cell(stringResource(R.string.server), value = d.engine.host, onClick = { copy(d.engine.host) })
    Cell(stringResource(R.string.port), value = d.engine.port.toString(), onClick = { copy(d.engine.port.toString()) })
    Cell(stringResource(R.string.database), value = d.name, onClick = { copy(d.name) })
    Cell(stringResource(R.string.user), value = d.name, onClick = { copy(d.name) })
    // When the password is null, the cell shows placeholder text and a click copies nothing.
    Cell(
        stringResource(R.string.password),
        value = d.password ?: stringResource(R.string.db_password_external),
        onClick = { d.password?.let { copy(it) } },
        isLast = showPassword,
    )
}
