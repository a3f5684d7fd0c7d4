package dev.gna.wbpanel.hosting

import android.content.Context
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Texts
import dev.gna.wbpanel.engine.NativeEngine
import dev.gna.wbpanel.tr
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

object Stack {
    private const val CLOUDFLARE_LOGIN = "cloudflared-login"
    private const val DB_ADMIN_VERSION = "5.2.3-1"
    private const val NAMED_TUNNEL = "cloudflared"

    private lateinit var ctx: Context
    private lateinit var engine: NativeEngine
    private lateinit var store: Store
    private lateinit var fileServers: FileServers
    private lateinit var sampler: UsageSampler
    private lateinit var backupStore: BackupStore
    private lateinit var traffic: TrafficStore
    private var domainSitesLoaded = false
    private var lastTunnelHeal = 0L
    @Volatile private var mailApplied: String? = null

    val state = MutableStateFlow(State())

    private val SYSTEM_DBS = setOf("information_schema", "mysql", "performance_schema", "sys", "test")
    /**
     * A lowercase letter followed by up to 31 more characters, 1 to 32 in all.
     */
    private val DB_NAME = Regex("[a-z][a-z0-9_]{0,31}")
    private val BOOTSTRAP_SQL = listOf(
        "mariadb_system_tables.sql", "mariadb_performance_tables.sql", "mariadb_system_tables_data.sql",
        "fill_help_tables.sql", "maria_add_gis_sp_bootstrap.sql", "mariadb_sys_schema.sql"
    )
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val bandwidth = Bandwidth()
    /**
     * Brackets and colons let IPv6 literals through; length 1 to 255.
     */
    private val HOST = Regex("[A-Za-z0-9.:\\[\\]-]{1,255}")
    private val webConfigs = ConcurrentHashMap<String, String>()
    @Volatile private var quotaSites: Set<String> = emptySet()
    private var lastUidRx = -1L
    private var lastUidTx = -1L
    private val GIT_URL = Regex("https?://[^\\s'\"`\$\\\\]{4,500}")
    private val GIT_BRANCH = Regex("[A-Za-z0-9._/-]{1,100}")
    private val appRuns = ConcurrentHashMap<String, String>()
    private val appRestarts = ConcurrentHashMap<String, Long>()
    @Volatile private var mailboxes: List<Mailbox> = emptyList()
    private val TUNNEL_URL = Regex("https://[a-z0-9-]+\\.trycloudflare\\.com")
    private val tunnelPorts = ConcurrentHashMap<String, Int>()
    private val TUNNEL_ID = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    private val TOKEN_IN_TEXT = Regex("eyJ[A-Za-z0-9+/=_-]{40,4000}")
    private val LOGIN_URL = Regex("https://dash\\.cloudflare\\.com/argotunnel\\S+")
    @Volatile private var domainSites: Set<String> = emptySet()
    private val cronRunning: MutableSet<String> = ConcurrentHashMap.newKeySet()


    @Synchronized
    fun init(context: Context) {
        // Later calls return here; @Synchronized keeps two first calls from both building the
        // services.
        if (::engine.isInitialized) return
        ctx = context.applicationContext
        Texts.init(ctx)
        engine = NativeEngine(ctx)
        engine.migrateSiteFolders()
        store = Store(ctx)
        fileServers = FileServers(ctx)
        sampler = UsageSampler(ctx)
        backupStore = BackupStore(ctx) { engine.storageAccess() }
        traffic = TrafficStore(File(ctx.filesDir, "traffic.json"))
        refresh()

        if (engine.outdated()) job(tr(R.string.job_updating_engine)) { installEngine() }
        scope.launch { countTraffic() }
        scope.launch { refresh() }
    }

    fun hasFileAccess(): Boolean = engine.storageAccess()

    /** Where sites are served from. */
    fun sitesPath(): String = engine.sitesRoot.path

    fun clearError() = state.update { it.copy(error = null) }


    /* ---- engine install / init ---- */

    fun install() = job(tr(R.string.job_preparing_engine)) { installEngine() }

    private fun installEngine() {
        step(tr(R.string.step_unpacking))
        check(engine.install())
        initDatabase()
        step(tr(R.string.step_engine_ready))
    }

    private fun initDatabase() {
        val data = engine.data
        // Marker is the mysql system schema, not just the data dir.
        if (File(File(data, "mysql"), "mysql").isDirectory) return
        step(tr(R.string.step_init_mariadb))
        File(data, "mysql").mkdirs()
        val share = "${engine.prefix}/share/mariadb"
        // Each script path is single-quoted and space-separated so one cat call streams them in
        // list order.
        val sql = BOOTSTRAP_SQL.joinToString(" ") { "'$share/$it'" }
        val res = engine.exec(
            "{ echo 'create database if not exists mysql;'; echo 'use mysql;'; " +
                "echo 'SET @auth_root_socket=NULL;'; cat $sql; } | " +
                "mariadbd --no-defaults --bootstrap --datadir='$data/mysql' " +
                "--basedir='${engine.prefix}' --tmpdir='${engine.tmp}' " +
                "> '${engine.logs}/mariadb-bootstrap.log' 2>&1", timeoutSec = 300
        )
        if (!res.ok) {
            // Deleting the partial data dir keeps the marker check from skipping the bootstrap on
            // the next attempt.
            engine.deleteTree(File(data, "mysql"))
            // The error carries the last two lines of the bootstrap log.
            error(
                tr(
                    R.string.err_init_mariadb,
                    File(engine.logs, "mariadb-bootstrap.log").readLines().takeLast(2).joinToString(" ")
                )
            )
        }
    }



    /* ---- start / stop ---- */

    fun start() = job(tr(R.string.job_starting)) {
        // Starting an already running stack does nothing.
        if (state.value.running) return@job
        try {
            startAll()
        } catch (e: Exception) {
            // Roll back a half-started stack.
            fileServers.stop(); engine.stopAll(); bandwidth.stop()
            tunnelPorts.clear(); appRuns.clear()
            // Rethrown after cleanup so the job still sees the failure.
            throw e
        }
    }

    fun stop() = job(tr(R.string.job_stopping)) {
        fileServers.stop()
        // A mail failure must not stop the rest of the shutdown.
        runCatching { Mail.applyInbound(null) }
        engine.stopAll()
        bandwidth.stop()
        tunnelPorts.clear()
        appRuns.clear(); webConfigs.clear(); mailApplied = null
        // Counting may fail once services are gone; the forced save still runs.
        runCatching { countTraffic() }
        traffic.save(force = true)
        // Back to the initial -1 values, with the sampler reset alongside.
        lastUidRx = -1; lastUidTx = -1; sampler.reset()
        state.update { it.copy(running = false) }
    }

    private fun startAll() {
        // A missing engine is installed, which also bootstraps the database; an existing one is
        // only prepared.
        if (!engine.installed()) installEngine() else engine.prepare()
        engine.killStrays()
        startNamedTunnel()
        if (hasFileAccess()) {
            migrateSites()
        } else if (store.sites().any { !it.server.app }) {
            warn(tr(R.string.warn_storage_access))
        }

        File(engine.tmp, "nginx").mkdirs()
        File(engine.tmp, "php-sessions").mkdirs()
        // Remove a stale database socket left from an earlier run.
        File(Configs.dbSocket(engine)).delete()
        writeConfigs()
        val startedAt = System.currentTimeMillis()
        // The result is kept until after the settle delay, when warnDead checks it.
        val ready = applyWeb(withMail = false, check = false)
        applyApps(); applyBandwidth(settle = false); applyTunnels()
        // Returns at once when the system schema exists; otherwise it builds it before mariadbd is
        // spawned.
        initDatabase()
        step(tr(R.string.step_starting, "MariaDB"))
        engine.spawn(
            "mariadb",
            "exec mariadbd --no-defaults --datadir='${engine.data}/mysql' " +
                "--basedir='${engine.prefix}' --tmpdir='${engine.tmp}' " +
                "--socket='${Configs.dbSocket(engine)}' --pid-file='${engine.run}/mysqld.pid' " +
                "--bind-address=127.0.0.1 --port=${DbEngine.MARIADB.port}"
        )
        // Pings the socket every 0.5 s and gives up with exit 1 after 60 failed tries, about 30 s.
        guest(
            "i=0; until mariadb-admin --no-defaults -S '${Configs.dbSocket(engine)}' " +
                "ping > /dev/null 2>&1; do i=\$((i+1)); [ \$i -gt 60 ] && exit 1; " +
                "sleep 0.5; done",
            timeoutSec = 60
        )
        secureDbRoot()
        // Give the services at least two seconds from start before checking for dead ones.
        Thread.sleep((2_000 - (System.currentTimeMillis() - startedAt)).coerceAtLeast(0))
        warnDead(ready)
        applyMailService(); applyFileServers()
        state.update { it.copy(running = true) }
        step(tr(R.string.step_services_up))
    }

    private fun clientConfig(): File = File(engine.conf, "mariadb-client.cnf")
}
