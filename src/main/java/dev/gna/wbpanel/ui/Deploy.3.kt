package dev.gna.wbpanel.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.ServerType
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// ─── Deploy section (build an app from a git repo) ──────────────────────────

@Composable
fun DeployGroup(site: Site, editable: Boolean, online: Boolean, onRebuild: () -> Unit) {
    // Seeded from site once; with no key, later changes to site.repo or site.branch do not reset
    // what was typed.
    var repo by remember { mutableStateOf(site.repo ?: "") }
    var branch by remember { mutableStateOf(site.branch ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    // Set when a deploy starts and cleared only after a save passes validation; while true, both
    // the deploy and save cells are disabled.
    var deploying by remember { mutableStateOf(false) }
    Group(
        stringResource(R.string.deploy),
        stringResource(R.string.deploy_footer),
    ) {
        EmbeddedStackField(
            value = repo,
            onValueChange = { repo = it },
            placeholder = stringResource(R.string.repo_hint),
            keyboardType = StackKeyboard.Url,
        )
        EmbeddedStackField(
            value = branch,
            onValueChange = { branch = it },
            placeholder = stringResource(R.string.branch_hint),
            keyboardType = StackKeyboard.Email,
        )
        if (error != null) {
            InfoNote(error!!, warn = true)
        }
        // Deploy/rebuild is only offered for a git URL when the daemon supports it.
        if (state.daemonState.supportsDeploy && Stack.isGitUrl(repo.trim())) {
            // Sites with no lastCommit get the deploy label, others the rebuild label.
            Cell(
                label = stringResource(
                    if (site.lastCommit == null) R.string.deploy_from_repo
                    else R.string.rebuild_from_repo
                ),
                enabled = Stack.daemonUp && Stack.isVpsTarget && !deploying,
                onClick = {
                    deploying = true
                    onRebuild()
                },
            )
        }
        Cell(
            label = stringResource(R.string.save),
            trailing = CellRole.Action,
            enabled = editable && !deploying,
            onClick = {
                // Blank fields clear the repo/branch instead of storing empty strings.
                val updated = site.copy(
                    repo = repo.trim().ifEmpty { null },
                    branch = branch.trim().ifEmpty { null },
                )
                error = Stack.validate(updated, site.name)
                if (error == null) {
                    // Only reached when validate returned null, so blank fields are stored as null
                    // rather than empty strings.
                    Stack.setRepo(site.name, updated.repo, updated.branch)
                    deploying = false
                }
            },
        )
        if (site.lastCommit != null) {
            Cell(stringResource(R.string.last_deployed), cellRows = 1, value = @Composable {
                Text(
                    site.lastCommit ?: "",
                    color = ios.labelSecondary,
                    style = TextStyle(fontSize = 17.sp),
                )
            })
        }
    }
}

/**
 * Masks the userinfo of an http(s) URL, e.g. a token in
 * `https://token@github.com/owner/repo.git`, with bullets: everything after
 * the `scheme://` up to the first `@`, as long as no `/` comes before it.
 */
private fun hideToken(url: String): String =
    url.replace(Regex("(https?://)[^/@]+@"), "$1•••@")

// ─── Cache section (page caching) ─────────────────────────────────────────

@Composable
fun CacheGroup(site: Site, editable: Boolean, online: Boolean) {
    // LiteSpeed sites get only a purge action, no toggle; the return keeps the nginx section from
    // also drawing.
    if (site.server == ServerType.LITESPEED) {
        Group(
            stringResource(R.string.page_cache),
            stringResource(R.string.litespeed_cache_footer),
        ) {
            // remember(site) keeps one click lambda until site changes, so recompositions do not
            // create a new one.
            Cell(
                label = stringResource(R.string.purge_cache),
                labelColor = ios.blue,
                divider = false,
                enabled = editable && online,
                onClick = remember(site) { { Stack.purgeCache(site.name) } },
            )
        }
        return
    }

    // The toggle is shown only for nginx sites that serve PHP; any other site shows no cache
    // section.
    if (site.server != ServerType.NGINX || !site.servesPhp) return
    Group(
        stringResource(R.string.page_cache),
        stringResource(R.string.page_cache_footer),
    ) {
        // The divider follows site.cache because the purge cell below appears only when caching is
        // on.
        Cell(
            label = stringResource(R.string.page_cache),
            divider = site.cache,
            trailing = @Composable { IosSwitch(site.cache, remember(site) { { v: Boolean -> Stack.setCache(site.name, v) } }, stringResource(R.string.page_cache), editable) },
        )
        if (site.cache) {
            Cell(
                label = stringResource(R.string.purge_cache),
                labelColor = ios.blue,
                divider = false,
                enabled = editable && online,
                onClick = remember(site) { { Stack.purgeCache(site.name) } },
            )
        }
    }
}

// ─── Deploy job scope ──────────────────────────────────────────────────────

/**
 * Scope for deploy jobs that must outlive the composable that starts them.
 * SupervisorJob so a failure in one child does not cancel the others.
 */
val composeDeployScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
