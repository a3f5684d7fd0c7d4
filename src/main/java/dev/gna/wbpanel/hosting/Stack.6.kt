package dev.gna.wbpanel.hosting

import android.net.TrafficStats
import android.os.Process
import dev.gna.wbpanel.R
import dev.gna.wbpanel.engine.NativeEngine
import dev.gna.wbpanel.tr
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object Stack {
    private lateinit var engine: NativeEngine
    private lateinit var store: Store
    private lateinit var traffic: TrafficStore

    /** Sites currently held back for being over their monthly cap. */
    @Volatile private var quotaSites: Set<String> = emptySet()

    /** Checks this month's internet traffic against every capped site's quota and blocks the
     * ports of the sites over it. */
    private fun checkQuota() {
        val month = traffic.internetThisMonth()
        // A quota of 0 means no cap. A site with no traffic recorded counts as 0 bytes, and
        // reaching the cap exactly already blocks it.
        val busted = store.sites().filter { it.quotaGb > 0 && (month[it.name]?.total ?: 0L) >= quotaBytes(it.quotaGb) }
        val next = busted.map { it.name }.toSet()
        // Only sites newly over their cap get a log line.
        for (site in next - quotaSites) {
            step(tr(R.string.quota_reached_log, site, busted.first { it.name == site }.quotaGb))
        }
        quotaSites = next
        // The blocked set is replaced, not added to, so a site whose quota is raised or lifted is
        // let through on the next check.
        bandwidth.blocked = busted.map { it.port }.toSet()
    }

    /** Set a site's monthly internet quota; `0` lifts it. Quotas are re-checked at once. */
    fun setSiteQuota(name: String, gb: Int): Job = job(tr(R.string.job_applying)) {
        check(gb in 0..100_000) { tr(R.string.err_quota) }
        check(store.sites().any { it.name == name }) { tr(R.string.err_site_missing) }
        store.saveSites(store.sites().map { if (it.name == name) it.copy(quotaGb = gb) else it })
        checkQuota()
    }

    /** Fold the bandwidth stage's measurements into the traffic store and re-check the quotas. */
    private fun countTraffic() {
        // If two sites share a port, the later one in the list gets that port's traffic.
        val bySite = store.sites().associateBy { it.port }
        // Per port, bytes 0 and 1 count site traffic and bytes 2 and 3 count internet traffic.
        // Ports with no site are dropped.
        for ((port, bytes) in bandwidth.drain()) {
            val name = bySite[port]?.name ?: continue
            traffic.addSite(name, Bytes(bytes[0], bytes[1]))
            traffic.addInternet(name, Bytes(bytes[2], bytes[3]))
        }
        checkQuota()
        // The total is everything this app's uid received and sent since the last tick; a
        // first reading or a counter that went backwards adds nothing.
        val uid = Process.myUid()
        val rx = TrafficStats.getUidRxBytes(uid)
        val tx = TrafficStats.getUidTxBytes(uid)
        if (lastUidRx in 0..rx && lastUidTx in 0..tx) traffic.addTotal(Bytes(rx - lastUidRx, tx - lastUidTx))
        // The baseline moves even when a reading was skipped, so after a counter reset the next
        // tick counts from the new, lower value.
        lastUidRx = rx
        lastUidTx = tx
        traffic.save()
    }
    private val bandwidth = Bandwidth()
    private val state = MutableStateFlow(State())
    private var lastUidRx = -1L
    private var lastUidTx = -1L

    /** The signature each running app was started with, by site name. */
    private val appRuns = ConcurrentHashMap<String, String>()
    /** When healApps last restarted each app, by site name. */
    private val appRestarts = ConcurrentHashMap<String, Long>()

    /** Relaunch apps whose process is gone, at most once every 30 seconds per app. */
    internal fun healApps() {
        val now = System.currentTimeMillis()
        val dead = store.sites().filter {
            // Only apps in appRuns are healed; applyApps drops removed sites from it, so their
            // apps stay down. A site never restarted counts from 0 and passes the 30-second test.
            it.server.app && appRuns.containsKey(it.name) && !engine.alive(appService(it.name)) &&
                now - (appRestarts[it.name] ?: 0L) > 30_000
        }
        if (dead.isEmpty()) return
        // The restart time is recorded before the job runs, so another call within 30 seconds
        // skips these apps even while their restart is still queued.
        dead.forEach { appRestarts[it.name] = now }
        job(tr(R.string.job_restarting_apps)) { dead.forEach { startApp(it) } }
    }

    // ── App sites ────────────────────────────────────────────────────────

    private fun appService(name: String) = "app-" + name.replace('.', '_')
    /** Everything applyApps decides a restart from: the port as well as the command, so an
     * app is restarted when its site's port changes. */
    private fun appSignature(site: Site) = "${portOf(site)}\n${site.startCommand}"

    /** The last 64 KiB of one app's captured output. */
    fun appLog(name: String): String = engine.logText(appService(name)).takeLast(64 * 1024)

    /** The last 64 KiB of a built-in service's captured output, or null for an unknown name. */
    fun serviceLog(name: String): String? =
        if (name in setOf("mariadb", "php", "nginx", "apache", "litespeed", "mail", "cloudflared")) engine.logText(name).takeLast(64 * 1024) else null

    /** Start and stop app processes so they match the stored sites. */
    private fun applyApps() {
        val wanted = served().filter { it.server.app }
        // The keys are copied first because entries are removed inside the loop.
        for (name in appRuns.keys.toList()) {
            if (wanted.none { it.name == name }) {
                engine.stop(appService(name))
                appRuns.remove(name)
            }
        }
        for (site in wanted) {
            if (appRuns[site.name] == appSignature(site) && engine.alive(appService(site.name))) continue
            startApp(site)
        }
    }

    private fun startApp(site: Site) {
        step(tr(R.string.step_starting, site.name))
        // A site with node_modules but no bin dir yet gets its wrappers made first.
        if (File(siteDir(site), "node_modules").isDirectory && !binDir(site).isDirectory) linkBins(site)
        // With exec, the shell is replaced by the app, so the service's process is the app itself.
        engine.spawn(appService(site.name), "cd '${siteDir(site)}' && ${appEnv(site)} exec ${site.startCommand}",
            keepLogs = true)
        appRuns[site.name] = appSignature(site)
    }

    /** The environment an app's process sees: its port, a loopback bind, production mode,
     * the local mail relay, quiet npm, and the per-site bin dir. Spawned text is evaluated
     * by a shell, so every interpolated path is quoted. */
    private fun appEnv(site: Site) =
        "export PORT=${portOf(site)} HOST=127.0.0.1 NODE_ENV=production PYTHONUNBUFFERED=1 " +
            "SMTP_HOST=127.0.0.1 SMTP_PORT=1025 " +
            "PYTHONPATH='${siteDir(site)}/.packages' " +
            "npm_config_update_notifier=false npm_config_fund=false npm_config_audit=false " +
            "npm_config_bin_links=false PATH='${binDir(site)}':\"\$PATH\";"

    private fun binDir(site: Site) = File(engine.root, "bins/${site.id}")

    /** Wrap a value in single quotes for the shell, closing and reopening them around each
     * quote it contains. */
    private fun shellQuote(value: String) = "'" + value.replace("'", "'\\''") + "'"

    /** Rebuild the site's bin dir: one shell wrapper per package bin, running with node the
     * script the package's own manifest names. One dir per site keeps two sites' bins of the
     * same name apart. */
    private fun linkBins(site: Site) {
        val dir = binDir(site).also {
            // Clearing the dir first keeps bins of uninstalled packages from lingering.
            engine.deleteTree(it)
            it.mkdirs()
        }
        val modules = File(siteDir(site), "node_modules")
        // A missing node_modules gives no packages. Scoped "@" dirs hold their packages one level
        // down.
        val pkgs = (modules.listFiles() ?: emptyArray()).flatMap {
            if (it.name.startsWith("@")) it.listFiles()?.toList().orEmpty() else listOf(it)
        }
        for (pkg in pkgs) {
            // A package whose manifest is missing or not valid JSON is skipped.
            val manifest = runCatching { JSONObject(File(pkg, "package.json").readText()) }.getOrNull() ?: continue
            val bins = when (val b = manifest.opt("bin")) {
                is String -> mapOf(manifest.optString("name").substringAfterLast('/') to b)
                is JSONObject -> b.keys().asSequence().associateWith { b.getString(it) }
                else -> emptyMap()
            }
            for ((name, rel) in bins) {
                // Names become file names here; only plain ones keep the file inside this directory.
                if (!name.matches(Regex("[A-Za-z0-9._-]+"))) continue
                val script = File(pkg, rel)
                // canonicalPath resolves ".." and links in the manifest's path. "$@" passes the
                // wrapper's arguments on to the script.
                File(dir, name).writeText("#!/system/bin/sh\nexec node ${shellQuote(script.canonicalPath)} \"\$@\"\n")
                // Only the owner may execute the wrapper.
                File(dir, name).setExecutable(true, true)
            }
        }
    }

    /** Restart one app site's process. The server must be running and the site not stopped. */
    fun restartApp(name: String): Job = job(tr(R.string.job_restarting_app, name)) {
        check(state.value.running) { tr(R.string.err_start_server_first) }
        val site = store.sites().firstOrNull { it.name == name && it.server.app }
            ?: error(tr(R.string.err_site_missing))
        check(!site.stopped) { tr(R.string.err_site_stopped) }
        // The old process is stopped explicitly, since an unchanged signature alone would not
        // force a restart.
        engine.stop(appService(name))
        startApp(site)
    }

    /** Bind a site to a repo and branch, or detach it with null; blank values count as null.
     * Nothing is cloned here. */
    fun setRepo(name: String, repo: String?, branch: String?): Job = job(tr(R.string.job_applying)) {
        val site = store.sites().firstOrNull { it.name == name } ?: error(tr(R.string.err_site_missing))
        // Whitespace-only values are trimmed to empty and stored as null.
        val updated = site.copy(repo = repo?.trim()?.ifEmpty { null }, branch = branch?.trim()?.ifEmpty { null })
        validate(updated, name)?.let { error(it) }
        store.saveSites(store.sites().map { if (it.name == name) updated else it })
    }
}
