/*
 * Shows one database, found in the stack state by name and engine, with its connection rows, any
 * linked site, an optional admin-tool entry and a delete action. The lookups rerun on every
 * recomposition from the state passed in, so if the database disappears the page drops to a single
 * message. Deleting goes through a confirmation dialog whose visibility lives in remembered local
 * state.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.DbEngine
import dev.gna.wbpanel.hosting.Stack
import androidx.compose.runtime.State
import dev.gna.wbpanel.hosting.Database

/** Database + engine → database detail. */
@Composable
internal fun DatabaseDetailScreen(
    state: Stack.State,
    name: String,
    engine: DbEngine,
    onBack: () -> Unit,
) {
    // Matching on both name and engine keeps two databases with the same name but different
    // engines apart.
    val db = state.databases.find { it.name == name && it.engine == engine }
    // Only the first matching site is used, both for the row below and for the warning in the
    // dialog.
    val linkedSite = state.sites.find { it.dbName == name && it.dbEngine == engine }
    // Idle while no busy operation is set in the state; the delete button gets the inverse.
    val idle = state.busy == null
    var showDelete by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        NavBar(
            title = name,
            back = stringResource(R.string.databases),
            onBack = onBack,
        )
        Page {
            Activity(state)
            // With no matching database the message depends on state.running: a running server
            // means the database is gone, a stopped one explains why nothing is listed.
            if (db == null) {
                Group {
                    Cell(
                        stringResource(
                            if (state.running) R.string.database_gone else R.string.server_is_stopped_dot
                        )
                    )
                }
                // This leaves only the Page lambda, so the dialog check below still runs and
                // relies on its own db != null guard.
                return@Page
            }
            Group(
                header = stringResource(R.string.connection),
                footer = stringResource(R.string.tap_to_copy),
            ) {
                DatabaseRows(db, showPassword = true)
            }
            if (linkedSite != null) {
                Group {
                    Cell(label = stringResource(R.string.site), value = linkedSite.name)
                }
            }
            if (state.dbAdmin) {
                // Read here in composable scope, since the onClick lambda cannot read composition
                // locals.
                val context = LocalContext.current
                Group(footer = stringResource(R.string.dbadmin_open_footer)) {
                    Cell(
                        label = stringResource(R.string.dbadmin_open),
                        labelColor = ios.blue,
                        tappable = true,
                        onClick = { openDbAdmin(context, db) },
                    )
                }
            }
            Group {
                DeleteDatabaseButton(!idle) { showDelete = true }
            }
        }
        // Confirmation dialog for deleting the database
        if (showDelete && db != null) {
            // Confirming drops the database, navigates back, then clears the flag; dismissing only
            // clears the flag.
            IosDialog(
                title = stringResource(R.string.delete_database_title, db.name, db.engine.label),
                confirmText = stringResource(R.string.delete),
                destructive = true,
                onConfirm = {
                    Stack.dropDatabase(db)
                    onBack()
                    showDelete = false
                },
                onDismiss = { showDelete = false },
            ) {
                Text(stringResource(R.string.delete_database_body), color = ios.label)
                // Warns in red when a site still points at this database.
                if (linkedSite != null) {
                    Text(
                        stringResource(R.string.database_used_by, linkedSite.name),
                        color = ios.red,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}
