package dev.gna.wbpanel.hosting

import android.content.Context
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.engine.NativeEngine
import dev.gna.wbpanel.tr
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

object Stack {
    private lateinit var ctx: Context
    private lateinit var engine: NativeEngine
    private lateinit var store: Store
    private lateinit var traffic: TrafficStore

    val state = MutableStateFlow(State())

    private val bandwidth = Bandwidth()

    /**
     * Whitespace, quotes, backticks, dollar signs and backslashes are refused anywhere in the URL.
     */
    private val GIT_URL = Regex("https?://[^\\s'\"`\$\\\\]{4,500}")
    private val GIT_BRANCH = Regex("[A-Za-z0-9._/-]{1,100}")

    /** Servers that can start on this device (LiteSpeed needs glibc). */
    private fun available(): Set<ServerType> = buildSet {
        if (engine.installed()) {
            add(ServerType.NGINX)
            if (engine.hasProgram("httpd")) add(ServerType.APACHE)
            if (engine.hasBinary("ld-glibc") && File(engine.prefix, "ols/bin/openlitespeed").isFile) {
                add(ServerType.LITESPEED)
            }
            if (engine.hasBinary("node")) add(ServerType.NODE)
            if (engine.hasBinary("python3.14")) add(ServerType.PYTHON)
        }
    }

    /** Does the form input describe a site that can actually run? */
    fun validate(site: Site, replacing: String? = null): String? {
        val all = store.sites()
        // With no replacing name, every stored site counts as another site.
        val others = all.filter { it.name != replacing }
        val previous = all.firstOrNull { it.name == replacing }

        return when {
            !Site.NAME.matches(site.name) -> tr(R.string.err_site_name)
            others.any { it.name == site.name } -> tr(R.string.err_site_exists)
            site.port !in 1024..65535 -> tr(R.string.err_port_range)
            // 8100 is kept for the admin panel.
            site.port == 8100 && previous?.port != 8100 ->
                tr(R.string.err_port_admin, 8100)
            // A site that already holds a reserved port may keep it.
            Site.reserved(site.port) && previous?.port != site.port ->
                tr(R.string.err_port_internal, site.port)
            others.any { it.port == site.port } ->
                tr(R.string.err_port_taken, site.port)
            // This site's throttle needs its internal port too, so that port must not
            // already be another site's public address.
            others.any { it.port == Bandwidth.internalPort(site.port) || Bandwidth.internalPort(it.port) == site.port } ->
                tr(R.string.err_port_pair, site.port, Bandwidth.internalPort(site.port))
            // The site's own internal port must not be reserved either.
            Site.reserved(Bandwidth.internalPort(site.port)) ->
                tr(R.string.err_port_pair, site.port, Bandwidth.internalPort(site.port))
            site.server !in available() ->
                tr(R.string.err_server_unavailable, site.server.label)
            site.folder != null && !Site.FOLDER.matches(site.folder) ->
                tr(R.string.err_folder_name)
            // Folder names clash ignoring case, and only among sites of the same app kind.
            others.any { it.folderName.equals(site.folderName, true) && it.server.app == site.server.app } ->
                tr(R.string.err_folder_taken, site.folderName)
            // The command must be one line of at most 500 characters.
            site.command?.let { it.contains('\n') || it.length > 500 } == true ->
                tr(R.string.err_app_command)
            site.repo?.let { !GIT_URL.matches(it) } == true -> tr(R.string.err_git_url)
            site.branch?.let { !GIT_BRANCH.matches(it) } == true -> tr(R.string.err_git_branch)
            else -> null
        }
    }

    /** The next free public port from 8180 up, keeping its throttle pair free too. */
    fun nextPort(): Int {
        // Both the public and throttle port of every site count as taken.
        val taken = store.sites().map { it.port }
            .flatMap { listOf(it, Bandwidth.internalPort(it)) }.toSet()
        // If every port up to 65535 is taken, first throws NoSuchElementException.
        return (8180..65535).first {
            it !in taken && Bandwidth.internalPort(it) !in taken && !Site.reserved(it)
        }
    }

    /** Add a site, or edit (or move) one, and apply it. */
    fun saveSite(site: Site, replacing: String? = null, installWordPress: Boolean = false) = job(
        if (installWordPress) tr(R.string.job_creating_wp_site) else tr(R.string.job_applying)
    ) {
        // Sites on an app server are always stored with app set.
        val editedSite = if (site.server.app) site.copy(app = true) else site
        // Checked before anything is stored or moved, so a refused WordPress install changes
        // nothing.
        if (installWordPress && !state.value.running) error(tr(R.string.err_wp_needs_server))
        validate(editedSite, replacing)?.let { error(it) }

        // The stored site is found by the name it had before the edit.
        val oldName = replacing ?: editedSite.name
        val current = store.sites().firstOrNull { it.name == oldName }
        // Carry this site's own measurements across a rename...
        if (current != null && current.name != editedSite.name) traffic.rename(current.name, editedSite.name)
        // ...and its files across a change of folder.
        if (current != null && siteDir(current) != siteDir(editedSite)) moveFiles(current, editedSite)

        // Dropping the old entry by its pre-edit name and appending the edited one replaces it
        // even after a rename.
        store.saveSites(store.sites().filterNot { it.name == oldName } + editedSite)
        // A WordPress site moving to LiteSpeed gets the LiteSpeed cache plugin.
        val writtenInto = siteDir(editedSite)
        // A new site (current is null) counts as moving to LiteSpeed.
        if (current?.server != ServerType.LITESPEED && editedSite.server == ServerType.LITESPEED &&
            File(writtenInto, "wp-config.php").isFile && !File(writtenInto, "wp-content/plugins/litespeed-cache").exists()
        ) {
            liteSpeedCachePlugin(writtenInto)
        }
        reconfigure()
        // The install runs after reconfigure, so the server already serves the new site.
        if (installWordPress) wordPressInto(editedSite.name)
    }

    /** Move a site's files to where its edited settings point. */
    private fun moveFiles(from: Site, to: Site) {
        val src = siteDir(from)
        val dst = siteDir(to)
        if (!src.isDirectory) return
        // Never write over files that are already there.
        if (dst.list()?.isNotEmpty() == true) {
            error(tr(R.string.err_target_not_empty, dst.path))
        }
        step(tr(R.string.step_moving_files))
        // The earlier check leaves any directory here empty, so deleting it only clears the way
        // for the move.
        if (dst.isDirectory) dst.delete()
        move(src, dst)
    }

    fun setSiteStopped(name: String, stopped: Boolean) =
        job(tr(if (stopped) R.string.job_stopping_site else R.string.job_starting_site, name)) {
            // A missing site fails the job before anything is saved.
            if (store.sites().none { it.name == name }) error(tr(R.string.err_site_missing))
            store.saveSites(store.sites().map { if (it.name == name) it.copy(stopped = stopped) else it })
            reconfigure()
        }

    fun removeSite(name: String, deleteFiles: Boolean = false, deleteDb: Boolean = false) = job(tr(R.string.job_removing_site)) {
        // Capture the site first: the next line deletes it from the store, and the
        // folder and database to destroy must still be known by then.
        val site = store.sites().firstOrNull { it.name == name }
        // An unknown name is not an error; the store is rewritten unchanged and the site is null
        // below.
        store.saveSites(store.sites().filterNot { it.name == name })
        reconfigure()
        if (deleteDb && site?.dbName != null) {
            if (state.value.running) {
                step(tr(R.string.step_deleting_db, site.dbName))
                destroyDatabase(Database(site.dbName, null, site.dbEngine))
            } else {
                // Without a running server the database is left in place.
                warn(tr(R.string.warn_db_not_deleted, site.dbName))
            }
        }
        // Files are deleted only for a site with a valid name.
        if (deleteFiles && site != null && Site.NAME.matches(site.name)) {
            step(tr(R.string.step_deleting_files, site.name))
            // By now the site is already gone from the store and configs, so a failed delete
            // throws with only the files left behind.
            check(engine.deleteTree(siteDir(site)))
        }
    }

    /** Write configs and reload whichever server is live, after a site or port change. */
    private fun reconfigure() {
        // Without a running server the change is only stored.
        if (!state.value.running) return
        writeConfigs()
        applyWeb()
        applyApps()
        applyBandwidth()
        applyFileServers()
        applyTunnels()
    }

    /**
     * The loopback port one site's server actually answers on.
     * The public port belongs to the throttle.
     */
    private fun portOf(site: Site): Int = Bandwidth.internalPort(site.port)
    /**
     * Sites listen on loopback only; outside traffic reaches them through the throttle.
     */
    internal fun listenOn(site: Site) = "127.0.0.1:${portOf(site)}"

    /** Warn about expected processes that are not alive, with the tail of their logs. */
    private fun warnDead(expected: List<String>) {
        val dead = expected.filterNot { engine.alive(it) }
        if (dead.isEmpty()) return
        warn(tr(R.string.warn_not_started) + "\n" +
            dead.joinToString("\n") { "$it: ${engine.logTail(it).ifBlank { tr(R.string.no_output) }}" })
    }

    /**
     * Apply the bandwidth cap to the served sites. `settle` waits briefly before
     * applying it.
     */
    private fun applyBandwidth(settle: Boolean = true) {
        if (settle) Thread.sleep(300)
        // Maps each served site's public port to the loopback port its server answers on.
        val sites = served().associate { it.port to portOf(it) }
        bandwidth.apply(sites, Settings.bandwidthMbps(ctx)).forEach { warn(it) }
    }

    fun setBandwidthLimit(mbps: Int) = job(tr(R.string.job_applying)) {
        if (mbps !in 0..10_000) error(tr(R.string.err_bandwidth))
        Settings.setBandwidthMbps(ctx, mbps)
        // Only a running server gets the new limit right away.
        if (state.value.running) applyBandwidth()
    }
}
