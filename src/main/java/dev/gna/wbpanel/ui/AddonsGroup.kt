/*
 * Draws the database and add-on parts of the stack screen and passes user actions on to Stack. The
 * add-on group reads a Stack.State snapshot and builds one row per add-on, with a status caption
 * and an install or remove action. Both actions go to Stack by add-on name. While state.busy is
 * non-null, every action is disabled and shown in the secondary colour.
 */
package dev.gna.wbpanel.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Database
import dev.gna.wbpanel.hosting.Stack
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.State

// ----- DATABASES -----

// Opens the database admin tool, logged in to the given database.
internal fun openDbAdmin(context: Context, db: Database) {
    // The URL is handed over as a lambda, so openLogin decides when to build it; the host is
    // always the loopback address.
    openLogin(context) { Stack.dbAdminLoginUrl(db.name, "127.0.0.1") }
}

// Deleting a database asks for confirmation first: the cell opens the screen's confirmation dialog.
@Composable
internal fun DeleteDatabaseButton(disabled: Boolean, onShowDelete: () -> Unit) {
    Cell(
        title = stringResource(R.string.delete_database),
        titleColor = ios.red,
        divider = false,
        disabled = disabled,
        onClick = onShowDelete,
    )
}

@Composable
internal fun AddonsGroup(state: Stack.State) {
    // Returning early skips the whole Group, so its header and footer are not shown either.
    if (state.addons.isEmpty()) return
    Group(
        header = stringResource(R.string.addons),
        footer = stringResource(R.string.addons_footer, Stack.addonsFolder().path),
        ) {
        state.addons.forEachIndexed { i, addon ->
            val installed = addon.installed != null
            val status: String
            // The branches are checked in order, so an installed add-on never shows the ready or
            // missing text, even if its file is also found.
            if (installed && addon.inUse) {
                status = stringResource(R.string.addon_installed, addon.installed!!) + " · " + stringResource(R.string.addon_in_use)
            } else if (installed) {
                status = stringResource(R.string.addon_installed, addon.installed!!)
            } else if (addon.fileFound) {
                status = stringResource(R.string.addon_ready, dataSize(addon.size))
            } else {
                status = stringResource(R.string.addon_missing, addon.file)
            }
            // Only the last row has no divider: with three add-ons, rows 0 and 1 get one and row 2
            // does not.
            Cell(
                title = addon.label,
                leading = {
                    IconBadge(Glyph.SERVER, if (installed) ios.green else ios.gray)
                },
                caption = status,
                divider = i < state.addons.lastIndex,
                action = {
                    if (installed) {
                        // Remove stays disabled while the add-on is in use or any operation is
                        // busy.
                        Text(
                            stringResource(R.string.addon_remove),
                            fontSize = 14.sp, fontWeight = FontWeight.Medium,
                            color = if (state.busy == null && !addon.inUse) ios.red else ios.secondary,
                            modifier = Modifier.clickable(
                                enabled = state.busy == null && !addon.inUse,
                            ) { Stack.removeAddon(addon.name) },
                        )
                    } else if (addon.fileFound) {
                        // Install is offered only when the add-on is not installed and its file
                        // was found; a missing file gets no action at all.
                        Text(
                            stringResource(R.string.addon_install),
                            fontSize = 14.sp, fontWeight = FontWeight.Medium,
                            color = if (state.busy == null) ios.blue else ios.secondary,
                            modifier = Modifier.clickable(
                                enabled = state.busy == null,
                            ) { Stack.installAddon(addon.name) },
                        )
                    }
                },
            )
        }
    }
}
