package dev.gna.wbpanel.hosting

import android.content.Context
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.engine.NativeEngine
import dev.gna.wbpanel.tr
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

object Stack {

    val state = MutableStateFlow(State())

    private lateinit var ctx: Context
    private lateinit var engine: NativeEngine
    private lateinit var store: Store
    private lateinit var fileServers: FileServers

    private val SYSTEM_DBS = setOf("information_schema", "mysql", "performance_schema", "sys", "test")

    // db names are also sql identifiers and user names - keep them safe inside backticks and single quotes
    private val DB_NAME = Regex("[a-z][a-z0-9_]{0,31}")

    // quick tunnels: per-site cloudflared - site name -> port it currently points at
    private val tunnelPorts = ConcurrentHashMap<String, Int>()

    // one shared named tunnel, run with the token from Settings
    private val TUNNEL = "cloudflared"

    // sites served on their own domain get no quick tunnel - read from Settings on first use
    @Volatile
    private var domainSites: Set<String> = emptySet()
    private var domainSitesLoaded = false

    private fun siteDomains(sites: List<Site>): Map<String, List<String>> {
        val byPort = namedTunnelHosts()
        // Without named-tunnel hosts no site gets a domain.
        if (byPort.isEmpty()) return emptyMap()
        // a site's hosts may be bound to its own port or to its internal port
        return sites.mapNotNull { site ->
            val hosts = (byPort[site.port].orEmpty() + byPort[Bandwidth.internalPort(site.port)].orEmpty()).distinct()
            if (hosts.isEmpty()) null else site.name to hosts
        }.toMap()
    }

    // true when no named tunnel is set, or once the running cloudflared has logged that it took a new configuration
    private fun namedTunnelConfigKnown(): Boolean {
        if (Settings.tunnelToken(ctx) == null) return true
        if (!engine.alive(TUNNEL)) return false
        return "Updated to new configuration" in engine.logText(TUNNEL)
    }

    private fun applyTunnels() {
        // Domain sites are read once and then cached; later calls reuse the cached set.
        if (!domainSitesLoaded) {
            domainSites = Settings.domainSites(ctx)
            domainSitesLoaded = true
        }
        val wanted = served().filter { it.tunnel && it.name !in domainSites }
        // drop the quick tunnels whose site is gone or now listens on another port
        for (name in tunnelPorts.keys.toList()) {
            val site = wanted.firstOrNull { it.name == name }
            // A port change counts as stale, so that tunnel is stopped and reopened on the new
            // port below.
            if (site == null || site.port != tunnelPorts[name]) {
                engine.stop(tunnelService(name)); tunnelPorts.remove(name)
            }
        }
        for (site in wanted) {
            val svc = tunnelService(site.name)
            // Same port and still alive: keep it; a dead one is respawned on the same port.
            if (tunnelPorts[site.name] == site.port && engine.alive(svc)) continue
            step(tr(R.string.step_opening_tunnel, site.name))
            engine.spawn(
                svc,
                "exec cloudflared tunnel --no-autoupdate --url http://127.0.0.1:${site.port}",
                tolerateCrash = true,
            )
            // The port is recorded right after spawning, even if cloudflared later crashes, so
            // healTunnels can notice it dead.
            tunnelPorts[site.name] = site.port
        }
        startNamedTunnel()
    }

    private fun startNamedTunnel() {
        val token = Settings.tunnelToken(ctx)
        if (token == null) {
            // no token: the named tunnel must not run
            engine.stop(TUNNEL)
            return
        }
        // A running named tunnel is left as it is and not restarted.
        if (engine.alive(TUNNEL)) return
        step(tr(R.string.step_connecting_tunnel))
        // the token goes inside single quotes in a shell line - escape any quote it holds
        val quotedToken = token.replace("'", "'\\''")
        engine.spawn(TUNNEL, "TUNNEL_TOKEN='$quotedToken' exec cloudflared tunnel --no-autoupdate run", tolerateCrash = true)
    }

    private var lastTunnelHeal = 0L

    // reopens the tunnels when one of them has died, at most once a minute
    internal fun healTunnels() {
        val dead = served().any { it.tunnel && it.name !in domainSites && !engine.alive(tunnelService(it.name)) } ||
            (Settings.tunnelToken(ctx) != null && !engine.alive(TUNNEL))
        val now = System.currentTimeMillis()
        // The time is taken before the job runs, so a failing reopen is retried no sooner than
        // 60_000 ms (one minute) later.
        if (dead && now - lastTunnelHeal >= 60_000) {
            lastTunnelHeal = now
            job(tr(R.string.job_reopening_tunnels)) { applyTunnels() }
        }
    }

    // connected once cloudflared has logged a registered connection
    private fun namedTunnelConnected(): Boolean =
        "Registered tunnel connection" in engine.logText(TUNNEL)

    // where the shared tunnel stands right now
    private fun namedTunnelStatus(): String? {
        if (Settings.tunnelToken(ctx) == null) return null
        // A stopped server is reported before the process check.
        if (!state.value.running) return tr(R.string.server_stopped)
        if (!engine.alive(TUNNEL)) return tr(R.string.tunnel_disconnected)
        return if (namedTunnelConnected()) tr(R.string.tunnel_connected) else tr(R.string.tunnel_connecting)
    }

    // why the shared tunnel does not connect, read from the cloudflared log
    private fun namedTunnelError(): String? {
        if (Settings.tunnelToken(ctx) == null) return null
        // Once connected, older error lines in the log are no longer reported.
        if (!state.value.running || namedTunnelConnected()) return null
        val lines = engine.logText(TUNNEL)
        // 1. cloudflared itself calls the token not valid
        lines.lines().lastOrNull { "is not valid" in it }
            ?.let { return tr(R.string.err_token_rejected, it.trim()) }
        // 2. otherwise the last error line, with the token-related ones reported as rejected
        val fault = lines.lines().lastOrNull { " ERR " in it } ?: return null
        // From a line holding error="Unauthorized: bad token" this yields "Unauthorized: bad
        // token"; with no such field, the text after " ERR " is used.
        val reason = Regex("""error="([^"]+)"""").find(fault)?.groupValues?.get(1)
            ?: fault.substringAfter(" ERR ").trim()
        return when {
            "Failed to get tunnel" in reason || "Unauthorized" in reason ->
                tr(R.string.err_token_rejected, reason)
            else -> reason
        }
    }

    fun setFtp(name: String, enabled: Boolean, newPassword: Boolean = false): Job = job(tr(R.string.job_applying)) {
        val sites = store.sites()
        val current = sites.firstOrNull { it.name == name } ?: error(tr(R.string.err_site_missing))
        // keep the current password unless a new one is asked for
        val password = (if (newPassword) null else current.ftpPassword) ?: Settings.randomPassword(16)
        store.saveSites(sites.map {
            if (it.name == name) it.copy(ftp = enabled, ftpPassword = password) else it
        })
        // While stopped, only the stored site changes.
        if (state.value.running) applyFileServers()
    }

    // hands the accounts of every FTP-enabled site to the file servers and reports their warnings
    private fun applyFileServers() {
        val wanted = store.sites()
            .filter { it.ftp && it.ftpPassword != null }
            .associate {
                // The filter above guarantees ftpPassword is non-null here.
                it.name to FileServers.Account(it.ftpPassword!!, siteDir(it))
            }
        for (warning in fileServers.apply(wanted)) warn(warning)
    }

    fun createDatabase(name: String, kind: DbEngine): Job =
        job(tr(R.string.job_creating_db)) { makeDatabase(name, kind) }
    fun createSiteDatabase(site: String, name: String, kind: DbEngine): Job =
        job(tr(R.string.job_creating_db)) {
            // The site is checked first, so no database is made for a missing site.
            if (store.sites().none { it.name == site }) error(tr(R.string.err_site_missing))
            makeDatabase(name, kind)
            // Sites are read again after the database exists instead of reusing an earlier list.
            store.saveSites(store.sites().map {
                if (it.name == site) it.copy(dbName = name, dbEngine = kind) else it
            })
        }

    // databases can only be created while the server runs
    private fun makeDatabase(name: String, kind: DbEngine) {
        if (!state.value.running) error(tr(R.string.err_start_server_first))
        newDatabase(name)
    }

    // creates the database with a same-named account and returns that account's password
    private fun newDatabase(db: String): String {
        if (!DB_NAME.matches(db)) error(tr(R.string.err_db_name))
        // "root" is refused because the name also becomes an account name.
        if (db in SYSTEM_DBS || db == "root") error(tr(R.string.err_name_reserved))
        // An existing database is refused rather than replaced.
        if (db in listDatabases()) error(tr(R.string.err_db_exists))
        val pw = Settings.randomPassword(16)
        // one account per host, both granted on the new database; CREATE OR REPLACE resets
        // the password of an account that already exists
        sql("""
            CREATE DATABASE `$db`;
            CREATE OR REPLACE USER '$db'@'localhost' IDENTIFIED BY '$pw';
            CREATE OR REPLACE USER '$db'@'127.0.0.1' IDENTIFIED BY '$pw';
            GRANT ALL PRIVILEGES ON `$db`.* TO '$db'@'localhost';
            GRANT ALL PRIVILEGES ON `$db`.* TO '$db'@'127.0.0.1';
        """.trimIndent())
        // remember the password
        store.saveDbPasswords(store.dbPasswords() + (db to pw))
        return pw
    }

    fun dropDatabase(db: Database): Job = job(tr(R.string.job_deleting_db)) { destroyDatabase(db) }

}
