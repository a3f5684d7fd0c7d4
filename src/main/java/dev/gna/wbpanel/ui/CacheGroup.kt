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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState

// ─── Deploy section (build an app from a git repo) ──────────────────────────

@Composable
fun DeployGroup(site: Site, editable: Boolean, online: Boolean, onRebuild: () -> Unit) =
    DeployGroup(Stack.state.collectAsState().value, site, editable)

/** Saves the repo and branch typed in the dialog, or shows why they can't be; blank fields detach
 *  the site from its repo. */
internal fun saveRepo(
    site: Site, repo: MutableState<String>, branch: MutableState<String>,
    error: MutableState<String?>, open: MutableState<Boolean>,
) {
    val updated = site.copy(repo = repo.value.trim().ifEmpty { null }, branch = branch.value.trim().ifEmpty { null })
    error.value = Stack.validate(updated, site.name)
    if (error.value == null) {
        Stack.setRepo(site.name, updated.repo, updated.branch)
        open.value = false
    }
}

/**
 * Masks the userinfo of an http(s) URL, e.g. a token in
 * `https://token@github.com/owner/repo.git`, with bullets: everything after
 * the `scheme://` up to the first `@`, as long as no `/` comes before it.
 */
internal fun hideToken(url: String): String =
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
