/*
 * Shows a licenses page built with Compose, and holds small helpers for Compose state. The page
 * lists two groups of rows from engineComponents() and appComponents(), plus one link row. Any row
 * tap passes a URL to a shared handler that launches an ACTION_VIEW intent with the context
 * captured during composition. Each helper after the screen does one of three things: it returns a
 * State's current value, it assigns an argument to a MutableState, or it is a composable that
 * passes its arguments unchanged to another composable.
 */
package dev.gna.wbpanel.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.CronJob
import dev.gna.wbpanel.hosting.Database
import dev.gna.wbpanel.hosting.DbEngine
import dev.gna.wbpanel.hosting.ServerType
import dev.gna.wbpanel.hosting.Stack
import kotlin.Pair

/**
 * Licenses screen: lists the server components and the app libraries with their
 * licenses, each row opening its source, plus a link to the website.
 */
@Composable
internal fun LicensesScreen(onBack: () -> Unit) {
    // LocalContext can only be read during composition, so it is captured here; the click lambdas
    // run later, outside composition, and use this captured value.
    val context = LocalContext.current
    // One handler for every row on this screen: open the given link in the system browser.
    val openAbout: (String) -> Unit = {
        context.startActivity(Intent(
            Intent.ACTION_VIEW, Uri.parse(it)
        ))
    }

    // Both lists are rebuilt on every recomposition, and their items are only read for name,
    // license and source.
    val stack = engineComponents()
    val libs = appComponents()

    Column(Modifier.fillMaxSize()) {
        // The back label comes from the settings string, and the onBack callback goes straight to
        // NavBar.
        NavBar(stringResource(R.string.licenses), back = stringResource(R.string.settings), onBack = onBack)
        Page {
            Group(
                header = stringResource(R.string.lic_servers_header),
                footer = stringResource(R.string.lic_servers_footer, "PanelHost")
            ) {
                // divider = i < lastIndex puts a separator under every row except the last; with
                // three items (lastIndex 2), rows 0 and 1 get one and row 2 does not. An empty
                // list draws no rows.
                stack.forEachIndexed { i, c ->
                    Cell(
                        title = c.name,
                        label = c.license,
                        onClick = { openAbout(c.source) },
                        showChevron = true,
                        divider = i < stack.lastIndex
                    )
                }
            }

            // Same row layout as the server group, so taps on library rows go through openAbout
            // with each item's source.
            Group(header = stringResource(R.string.lic_libs_header)) {
                libs.forEachIndexed { i, c ->
                    Cell(
                        title = c.name,
                        label = c.license,
                        onClick = { openAbout(c.source) },
                        showChevron = true,
                        divider = i < libs.lastIndex
                    )
                }
            }

            // This group has a footer but no header, and holds one cell whose shown value is the
            // same domain that its tap opens.
            Group(footer = stringResource(R.string.lic_wp_footer, "PanelHost")) {
                Cell(
                    title = stringResource(R.string.more_info),
                    value = "vendor.example",
                    valueColor = ios.blue,
                    onClick = { openAbout("https://vendor.example") },
                    divider = false
                )
            }
        }
    }
}

/**
 * Reading state.value inside a composable subscribes that caller to the state, so the caller
 * recomposes when the Stack.State changes.
 */
internal fun appStack(
    state: State<Stack.State>
): Stack.State = state.value

/**
 * Assigning a new Screen notifies every composition that read this state, which redraws it with
 * the new screen; assigning an equal value does not count as a change under the default policy.
 */
internal fun navigate(
    state: MutableState<Screen>,
    it: Screen
) {
    state.value = it
}

/**
 * Returns the current Boolean, with the same read-subscription behaviour as appStack.
 */
private fun homeLambda4_6(
    state: State<Boolean>
): Boolean = state.value

/**
 * Helpers of this shape, down to tunnelScreenLambda10, only assign the given value to the state;
 * nullable variants also accept null, which clears the stored value.
 */
private fun homeLambda4_12(
    state: MutableState<String>,
    it: String
) {
    state.value = it
}

private fun usageGroupLambda7(
    state: MutableState<String?>,
    it: String?
) {
    state.value = it
}

private fun meterLambda0(
    state: State<Float>
): Float = state.value

private fun siteQuotaGroupLambda6(
    state: MutableState<String?>,
    it: String?
) {
    state.value = it
}

private fun newSiteDialogLambda2(
    state: MutableState<String>,
    it: String
) {
    state.value = it
}

private fun newSiteDialogLambda5(
    state: MutableState<String>,
    it: String
) {
    state.value = it
}

/**
 * Here the stored value is a ServerType, so the assigned value replaces the previously selected
 * one.
 */
private fun newSiteDialogLambda8(
    state: MutableState<ServerType>,
    it: ServerType
) {
    state.value = it
}

private fun newSiteDialogLambda14(
    state: MutableState<String>,
    it: String
) {
    state.value = it
}

private fun newSiteDialogLambda20(
    state: MutableState<String>,
    it: String
) {
    state.value = it
}

private fun siteDetailScreenLambda25(
    state: MutableState<ServerType>,
    it: ServerType
) {
    state.value = it
}

private fun siteDetailScreenLambda33(
    state: MutableState<String?>,
    it: String?
) {
    state.value = it
}

private fun siteDetailScreenLambda36(
    state: MutableState<String?>,
    it: String?
) {
    state.value = it
}

private fun siteDetailScreenLambda42(
    state: MutableState<String>,
    it: String
) {
    state.value = it
}

private fun siteDetailScreenLambda45(
    state: MutableState<String>,
    it: String
) {
    state.value = it
}

private fun siteDetailScreenLambda48(
    state: MutableState<String>,
    it: String
) {
    state.value = it
}

private fun newDatabaseDialogLambda2(
    state: MutableState<String>,
    it: String
) {
    state.value = it
}

/**
 * The stored value is a DbEngine and is set whenever this is called with one.
 */
private fun newDatabaseDialogLambda5(
    state: MutableState<DbEngine>,
    it: DbEngine
) {
    state.value = it
}

private fun wordPressScreenLambda2(
    state: MutableState<String>,
    it: String
) {
    state.value = it
}

private fun cronScreenLambda5(
    state: MutableState<CronJob?>,
    it: CronJob?
) {
    state.value = it
}

private fun cronScreenLambda9(
    state: MutableState<String?>,
    it: String?
) {
    state.value = it
}

/**
 * Holds an optional Int and String pair; passing null clears both parts at once.
 */
private fun cronScreenLambda12(
    state: MutableState<Pair<Int, String>?>,
    it: Pair<Int, String>?
) {
    state.value = it
}

private fun cronScreenLambda15(
    state: MutableState<String>,
    it: String
) {
    state.value = it
}

private fun cronScreenLambda18(
    state: MutableState<String>,
    it: String
) {
    state.value = it
}

private fun tunnelScreenLambda10(
    state: MutableState<String?>,
    it: String?
) {
    state.value = it
}

/**
 * Composable wrappers from here to the end add no logic; they forward their arguments unchanged,
 * so they must be called from a composable context.
 */
@Composable
private fun activityLambda2(
    state: Stack.State
) {
    Activity(state)
}

@Composable
private fun addonsGroupLambda0(
    state: Stack.State
) {
    AddonsGroup(state)
}

@Composable
private fun addonsGroupLambda2(
    state: Stack.State
) {
    AddonsGroup(state)
}

/**
 * Forwards only the Int argument to App.
 */
@Composable
private fun appLambda6(
    i: Int
) {
    App(i)
}

@Composable
private fun cronScreenLambda23(
    state: Stack.State,
    onBack: () -> Unit
) {
    CronScreen(state, onBack)
}

/**
 * Forwards the state, user, engine and onBack in the same order as the DatabaseDetailScreen call
 * takes them.
 */
@Composable
private fun databaseDetailScreenLambda9(
    state: Stack.State,
    user: String,
    engine: DbEngine,
    onBack: () -> Unit
) {
    DatabaseDetailScreen(state, user, engine, onBack)
}

@Composable
private fun databaseRowsLambda6(
    database: Database,
    live: Boolean
) {
    DatabaseRows(database, live)
}

/**
 * The onPick callback receives a Database and is passed along to DatabasesScreen unchanged.
 */
@Composable
private fun databasesScreenLambda6(
    state: Stack.State,
    live: Boolean,
    onBack: () -> Unit,
    onPick: (Database) -> Unit
) {
    DatabasesScreen(state, live, onBack, onPick)
}

/**
 * Passes the stack state and the live flag through to DbAdminGroup.
 */
@Composable
private fun dbAdminGroupLambda3(
    state: Stack.State,
    live: Boolean
) {
    DbAdminGroup(state, live)
}
