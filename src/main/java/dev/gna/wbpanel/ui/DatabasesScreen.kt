/*
 * Renders the databases page from a Stack.State snapshot, showing a needs-server notice, an empty
 * state with a create button, or one clickable row per database. A local showNewDialog flag
 * controls the new-database dialog. The plus action and the empty-state button set it, and
 * dismissing clears it. Row taps pass that Database to onDatabaseClick.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Database
import dev.gna.wbpanel.hosting.Stack
import androidx.compose.runtime.State

// Lays out the navigation bar, the database list or empty state,
// and the new-database dialog.
@Composable
internal fun DatabasesScreen(
    state: Stack.State,
    allowed: Boolean,
    onBack: () -> Unit,
    onDatabaseClick: (Database) -> Unit,
) {
    // remember reads the initial value only once. The dialog therefore opens on first composition
    // only if allowed and the server is running, and later changes to either never reopen it.
    var showNewDialog by remember { mutableStateOf(allowed && state.running) }
    // A non-null busy means an operation is underway, so the create and edit actions stay disabled
    // until it clears.
    val idle = state.busy == null
    Column(Modifier.fillMaxSize()) {
        NavBar(stringResource(id = R.string.databases), stringResource(id = R.string.home), onBack) {
            NavAction(
                glyph = Glyph.PLUS,
                description = stringResource(id = R.string.new_database),
                enabled = idle && state.running
            ) { showNewDialog = true }
        }
        Page {
            Activity(state)
            if (!state.running) {
                Group {
                    Cell(title = stringResource(id = R.string.databases_need_server))
                }
            } else if (state.databases.isEmpty()) {
                Group(footer = stringResource(id = R.string.databases_empty_footer)) {
                    Cell(title = stringResource(id = R.string.databases_empty))
                }

                PrimaryButton(
                    text = stringResource(id = R.string.new_database),
                    enabled = idle
                ) { showNewDialog = true }
            } else {
                DbAdminGroup(state, editable = idle)
                Group(footer = stringResource(id = R.string.databases_footer)) {
                    // Each row's click lambda is remembered per callback and database, so
                    // recomposition reuses it instead of building a new one.
                    state.databases.forEachIndexed { i, db ->
                        val onClick = remember(onDatabaseClick, db) {
                            { onDatabaseClick(db) }
                        }
                        // With three databases lastIndex is 2, so rows 0 and 1 get a divider and
                        // the last row does not.
                        Cell(
                            title = db.name,
                            icon = {
                                IconBadge(Glyph.DATABASE, engineColor(db.engine), filled = true)
                            },
                            detail = db.engine.label,
                            value = stringResource(id = R.string.see_more),
                            chevron = true,
                            divider = i < state.databases.lastIndex,
                            onClick = onClick
                        )
                    }
                }
            }
        }
    }
    if (showNewDialog) {
        // Creation is routed to Stack::createDatabase.
        NewDatabaseDialog("", onCreate = Stack::createDatabase, onDismiss = { showNewDialog = false })
    }
}
