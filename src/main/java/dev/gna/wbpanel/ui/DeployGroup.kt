/*
 * Two settings groups for a hosted site: a deploy group, with a dialog for editing the repository
 * and branch, and an app-server group showing the start command, live status and log. Both take
 * the stack state, the site and an idle flag, and most action cells are disabled unless idle is
 * true. Actions call Stack directly with the site name.
 */
package dev.gna.wbpanel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import androidx.compose.runtime.State

@Composable
fun DeployGroup(state: Stack.State, site: Site, idle: Boolean) {
    // Kept as a holder as well as a delegate so the holder itself can be handed to saveRepo below.
    val dialogState = remember { mutableStateOf(false) }
    var repoDialog by dialogState
    Group(stringResource(R.string.deploy), if (site.repo != null) stringResource(R.string.deploy_footer) else stringResource(R.string.deploy_footer_norepo)) {
        // Subtitle is the repo passed through hideToken plus " · branch" when a branch is set,
        // e.g. branch "main" gives "… · main"; the caption appears only when no repo exists.
        Cell(stringResource(R.string.deploy_repo), subtitle = site.repo?.let { hideToken(it) + (site.branch?.let { b -> " · $b" } ?: "") }, caption = if (site.repo == null) stringResource(R.string.deploy_none) else null, showChevron = true, onClick = { repoDialog = true }, enabled = idle)
        // Deploying needs a configured repo as well as idle.
        Cell(stringResource(R.string.deploy_now), tint = ios.blue, enabled = idle && site.repo != null, onClick = { Stack.deploy(site.name) })
        // Last cell of the group, drawn without a divider below it.
        Cell(stringResource(R.string.install_dependencies), tint = ios.blue, showDivider = false, enabled = idle, onClick = { Stack.installDependencies(site.name) })
    }
    if (repoDialog) {
        // Remembered inside the if, so these are seeded from the site each time the dialog opens
        // and dropped when it closes; a null repo or branch starts as "".
        val repoState = remember { mutableStateOf(site.repo ?: "") }
        var repo by repoState
        val branchState = remember { mutableStateOf(site.branch ?: "") }
        var branch by branchState
        val errorState = remember { mutableStateOf<String?>(null) }
        val error by errorState
        val saveLabel = stringResource(R.string.save)
        // Passes the state holders, not their current values, so the save reads the fields as they
        // are at confirm time.
        val save = { saveRepo(site, repoState, branchState, errorState, dialogState) }
        IosDialog(stringResource(R.string.repo_dialog_title), saveLabel, onConfirm = save, onDismiss = { repoDialog = false }) {
            // Trimming on every change drops a leading or trailing space as soon as it is typed.
            Field(repo, { repo = it.trim() }, stringResource(R.string.repo_url_hint), label = stringResource(R.string.deploy_repo))
            Field(branch, { branch = it.trim() }, stringResource(R.string.deploy_branch_hint), label = stringResource(R.string.deploy_branch))
            // Only clears the local fields; nothing changes until Save.
            if (repo.isNotEmpty()) Text(stringResource(R.string.remove_repo), color = ios.red, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier
                .clickable { repo = ""; branch = "" }
                .padding(vertical = 4.dp))
            error?.let { Text(it, color = ios.red, fontSize = 14.sp) }
        }
    }
}

// ─── App section (Node and Python sites) ────────────────────────────────────

@Composable
fun AppGroup(state: Stack.State, site: Site, idle: Boolean) {
    var showLog by remember { mutableStateOf(false) }
    // A site missing from the apps map counts as stopped.
    val running = state.apps[site.name] == true
    Group(stringResource(R.string.app_server), stringResource(R.string.app_command_footer)) {
        Cell(stringResource(R.string.app_command), subtitle = site.startCommand, monoSubtitle = true)
        Cell(site.server.label, trailing = {
            StatusPill(stringResource(if (running) R.string.app_running else R.string.app_stopped), running)
        })
        // Restart also needs the stack itself running.
        Cell(stringResource(R.string.app_restart), tint = ios.blue, enabled = idle && state.running,
            onClick = { Stack.restartApp(site.name) })
        Cell(stringResource(R.string.app_log), chevron = true, divider = false, onClick = { showLog = true })
    }
    // The trailing lambda clears the flag, which removes the dialog.
    if (showLog) LogDialog(site.name) { showLog = false }
}
