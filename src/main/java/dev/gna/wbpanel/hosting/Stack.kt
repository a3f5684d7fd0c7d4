package dev.gna.wbpanel.hosting

import android.content.Context
import android.net.TrafficStats
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.system.Os
import android.util.Base64
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.Texts
import dev.gna.wbpanel.engine.NativeEngine
import dev.gna.wbpanel.tr
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

/**
 * Orchestrates the guest stack through the [NativeEngine].
 * Background work started via [job] runs on a supervisor scope.
 */
object Stack {
    private const val CLOUDFLARE_LOGIN = "cloudflared-login"
    private const val DB_ADMIN_VERSION = "5.2.3-1"
    // one shared named tunnel, run with the token from Settings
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
    internal val mutex = Mutex()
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
        scope.launch { watchStack() }
        scope.launch { cronLoopEntry() }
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
        val ready = applyWeb(includeMail = false, check = false)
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

    /** Fija la contraseña de root de MariaDB y deja el client config, si aún no existe. */
    private fun secureDbRoot() {
        // The client config also marks root as already secured. Once it exists, the password is
        // never reset again.
        if (clientConfig().exists()) return
        val pass = Settings.dbRootPassword(ctx)
        guest(
            "mariadb --no-defaults -S '${Configs.dbSocket(engine)}' -u root <<'SQL'\n" +
                "ALTER USER 'root'@'localhost' IDENTIFIED BY '$pass';\n" +
                "DROP USER IF EXISTS ''@'localhost';\n" +
                "DROP DATABASE IF EXISTS test;\n" +
                "FLUSH PRIVILEGES;\nSQL",
            60
        )
        // This is written after the SQL step, so the file holds the same password just given to
        // root.
        clientConfig().writeText(
            "[client]\nuser=root\npassword=$pass\nsocket=${Configs.dbSocket(engine)}\n"
        )
        // Read access is first cleared for everyone and then granted to the owner only. Calling
        // only the second line would leave any existing read access for others in place.
        clientConfig().setReadable(false, false)
        clientConfig().setReadable(true, true) // solo el propietario
    }

    /**
     * Stopped sites are left out, so no server config is written for them.
     */
    private fun served(): List<Site> = store.sites().filter { !it.stopped }

    /** Prepara los dirs de los sitios y escribe las configs de cada servidor, del correo y de PHP. */
    private fun writeConfigs() {
        val sites = served()
        for (site in sites) {
            val dir = siteDir(site)
            // Sitio nuevo o vacío: se siembran los archivos de arranque
            if (dir.mkdirs() || dir.list().isNullOrEmpty()) {
                // Starter files go only into a new or empty dir, so existing site content is never
                // overwritten. A null listing counts as empty.
                starterFiles(site).forEach { (name, text) -> File(dir, name).writeText(text) }
            }
            if (site.cached) File(Configs.cacheDir(engine, site)).mkdirs()
            adminLocalPlugin(site, dir)
            autologinPlugin(site, dir)
        }
        val byServer = sites.groupBy { it.server }
        val dbAdminHost = dbAdminServer(sites)
        if (dbAdminHost != null) prepareDbAdmin()
        val dbAdminRoot = dbAdminRoot().path

        val webmailRoot = File(Mail.roundcubeDir(engine), "public_html").path
        File(engine.conf, "nginx.conf").writeText(Configs.nginx(
            engine, (byServer[ServerType.NGINX] ?: emptyList()).map { it to siteDir(it).path },
            if (dbAdminHost == ServerType.NGINX) dbAdminRoot else null,
            ::listenOn,
            if (mailOn()) webmailRoot else null))

        File(engine.conf, "httpd.conf").writeText(Configs.apache(
            engine, (byServer[ServerType.APACHE] ?: emptyList()).map { it to siteDir(it).path },
            if (dbAdminHost == ServerType.APACHE) dbAdminRoot else null,
            ::listenOn))

        if (ServerType.LITESPEED in available()) {
            // vhosts por sitio (se reescriben enteros)
            val lsByType = byServer[ServerType.LITESPEED] ?: emptyList()
            val vhosts = File(engine.prefix, "ols/conf/vhosts")
            // The whole vhosts dir is rebuilt, so sites that are stopped or moved to another
            // server lose their file.
            vhosts.deleteRecursively()
            vhosts.mkdirs()
            lsByType.forEach { site ->
                File(Configs.liteSpeedCacheDir(engine, site)).mkdirs()
                File(vhosts, "${site.id}.conf")
                    .writeText(Configs.openLiteSpeedHost(engine, site, siteDir(site).path))
            }
            if (dbAdminHost == ServerType.LITESPEED) {
                File(vhosts, "PanelHostDbAdmin.conf")
                    .writeText(Configs.openLiteSpeedDbAdmin(dbAdminRoot!!))
            }
            // httpd_config con el nombre de usuario Android de la app (u<usuario>_a<app>)
            val jid = android.os.Process.myUid().let { u ->
                "u${u / 100000}_a${u % 100000 - 10000}"
            }
            // The Android uid is split into user and app id, so uid 1010123 gives 10123 % 100000 -
            // 10000 = 123, which yields "u10_a123".
            File(engine.prefix, "ols/conf/httpd_config.conf").writeText(
                Configs.openLiteSpeed(engine, jid,
                    lsByType.map { it to siteDir(it).path },
                    dbAdminHost == ServerType.LITESPEED) { site -> "127.0.0.1:${portOf(site)}" })
        }

        // Correo saliente de PHP: el sendmail propio
        Mail.sendmailFile(engine).writeText(Mail.SENDMAIL_PHP)

        // Webmail: almacén, dirs de datos y config de Roundcube
        if (mailOn()) {
            val mcfg = Settings.mail(ctx)
            Mail.storeDir(engine).mkdirs()
            for (name in listOf("temp", "logs")) {
                File(Mail.roundcubeData(engine), name).mkdirs()
            }
            Mail.configFile(engine).writeText(Mail.configJson(engine))
            File(Mail.roundcubeDir(engine), "config/config.inc.php")
                .writeText(Mail.roundcubeConfig(engine, mcfg))
        }

        File(engine.conf, "php-fpm.conf").writeText(Configs.phpFpm(engine))
        // The custom php.ini goes after the generated one, so its repeated directives take
        // precedence.
        File(engine.conf, "php.ini").writeText(
            Configs.phpIni(engine) + "\n; ---- php.ini propio ----\n" + phpIniCustom()
        )
    }

    /**
     * wp-admin solo desde la red local (sitios con “adminLocal”): un mu-plugin
     * responde 404 si la petición llega por Cloudflare (cabeceras HTTP_CF_*),
     * con la página 404 propia del sitio si la tiene. Se reescribe solo al
     * cambiar y se borra si el sitio no lo pide o no es WordPress.
     */
    private fun adminLocalPlugin(site: Site, dir: File) {
        val plugin = File(dir, "wp-content/mu-plugins/panelhost-admin-local.php")
        // The plugin is removed when the site does not ask for it or has no wp-config.php.
        if (!site.adminLocal || !File(dir, "wp-config.php").isFile) {
            if (plugin.isFile) plugin.delete()
            return
        }
        plugin.parentFile?.mkdirs()
        val body = "<?php\n" +
            "// PanelHost: wp-admin solo desde la red local. Se quita en la ficha del sitio en PanelHost.\n" +
            "if ( empty( \$_SERVER['HTTP_CF_CONNECTING_IP'] ) && empty( \$_SERVER['HTTP_CF_RAY'] ) ) {\n" +
            "\treturn;\n" +
            "}\n" +
            "\$panelhost_script = basename( \$_SERVER['SCRIPT_FILENAME'] ?? '' );\n" +
            "if ( in_array( \$panelhost_script, array( 'wp-login.php', 'xmlrpc.php' ), true )\n" +
            "\t|| ( is_admin() && ! wp_doing_ajax() && 'admin-post.php' !== \$panelhost_script ) ) {\n" +
            "\t// Desde internet se responde como si no existiera: un 404 sin explicaciones.\n" +
            "\thttp_response_code( 404 );\n" +
            "\theader( 'Content-Type: text/html; charset=utf-8' );\n" +
            "\theader( 'Cache-Control: no-store' );\n" +
            "\t// La p\u00e1gina 404 propia del sitio (errores/404.html), si la tiene.\n" +
            "\tif ( is_file( ABSPATH . 'errores/404.html' ) ) {\n" +
            "\t\treadfile( ABSPATH . 'errores/404.html' );\n" +
            "\t\texit;\n" +
            "\t}\n" +
            "\texit( '<!doctype html><title>404 Not Found</title><h1>Not Found</h1>' );\n" +
            "}\n"
        // The file is rewritten only when its content differs, which keeps its timestamp unchanged
        // otherwise.
        if (!plugin.isFile || plugin.readText() != body) plugin.writeText(body)
    }

    /**
     * mu-plugin de entrada automática a wp-admin; su cuerpo lo da
     * Configs.wpAutologinPlugin con el dir de tokens y el id del sitio. Se
     * reescribe solo al cambiar y se borra si el sitio no es WordPress.
     */
    private fun autologinPlugin(site: Site, dir: File) {
        val plugin = File(dir, "wp-content/mu-plugins/panelhost-autologin.php")
        if (!File(dir, "wp-config.php").isFile) {
            if (plugin.isFile) plugin.delete()
            return
        }
        val body = Configs.wpAutologinPlugin(autologinDir().path, site.id)
        plugin.parentFile?.mkdirs()
        if (!plugin.isFile || plugin.readText() != body) plugin.writeText(body)
    }

    /** Dir de los tokens de entrada, bajo tmp/ del motor. */
    private fun autologinDir(): File = File(engine.tmp, "autologin")

    /** Deja un token de entrada con esos campos (exp = ahora + 60 s), legible
     *  solo por el propietario; antes borra los de más de 2 min. */
    private fun loginToken(fields: Map<String, String>): String {
        val dir = autologinDir().apply {
            mkdirs()
            // Files older than 120 s are deleted. A token is valid for 60 s, so this removes only
            // tokens that have already expired.
            listFiles()?.filter { it.lastModified() < System.currentTimeMillis() - 120_000 }
                ?.forEach { it.delete() }
        }
        val token = Settings.randomPassword(40)
        File(dir, token).writeText(
            JSONObject(fields)
                .put("exp", System.currentTimeMillis() / 1000 + 60).toString())
        // Same two steps as the client config, so the token file ends up readable by its owner
        // only.
        File(dir, token).apply { setReadable(false, false); setReadable(true, true) }
        return token
    }

    /** One-shot login link for phpMyAdmin, as the database's own user or as root. */
    fun dbAdminLoginUrl(db: String?, host: String): String? {
        // The host is put into the URL unescaped, so it is checked first; brackets and colons
        // allow IPv6 and host:port forms.
        if (!HOST.matches(host)) error(tr(R.string.err_invalid_name))
        if (!Settings.dbAdmin(ctx)) return null
        val password = db?.let { store.dbPasswords()[it] }
        // Falls back to root when no database is given or no password is stored for it; root still
        // opens that database.
        val fields =
            if (db != null && password != null) mapOf(
                "kind" to "pma",
                "user" to db,
                "password" to password,
                "db" to db,
            )
            else mapOf("kind" to "pma", "user" to "root", "password" to Settings.dbRootPassword(ctx)) +
                (db?.let { mapOf("db" to it) } ?: emptyMap())

        val plugin = File(dbAdminRoot(), "panelhost-login.php")
        // Only written when missing; prepareDbAdmin always rewrites it.
        if (!plugin.isFile) {
            plugin.writeText(Configs.phpMyAdminLogin(autologinDir().path))
        }
        return "http://$host:${Site.DB_ADMIN_PORT}/panelhost-login.php?t=${loginToken(fields)}"
    }

    /** Login link for wp-admin through the site's autologin plugin. */
    fun wordPressLoginUrl(name: String, host: String = "127.0.0.1"): String {
        if (!HOST.matches(host)) error(tr(R.string.err_invalid_name))
        val site = store.sites().firstOrNull { it.name == name }
            ?: error(tr(R.string.err_site_missing))

        autologinPlugin(site, siteDir(site))

        return "http://$host:${site.port}/?panelhost_login=" +
            loginToken(mapOf("kind" to "wp", "site" to site.id))
    }

    /** Stores the site's admin-local setting and rewrites its plugin. */
    fun setAdminLocal(name: String, enabled: Boolean) =
        job(tr(R.string.job_applying)) {
            store.saveSites(store.sites().map { if (it.name == name) it.copy(adminLocal = enabled) else it })
            val site = store.sites().first { it.name == name }

            adminLocalPlugin(site, siteDir(site))
        }

    private fun starterFiles(site: Site): Map<String, String> {
        if (!site.server.app) return mapOf(defaultIndex(site))
        val lang = tr(R.string.index_working)
        return Configs.starterFiles(site, lang)
    }

    private fun defaultIndex(site: Site): Pair<String, String> =
        Configs.defaultIndex(site, tr(R.string.index_working), tr(R.string.server))

    /** A site dir is safe to tear down only when it is still exactly what we wrote. */
    private fun untouched(site: Site): Boolean {
        val dir = siteDir(site)
        val files = dir.list().orEmpty().toSet()
        // An empty directory holds nothing of the user's, so it counts as untouched.
        if (files.isEmpty()) return true
        // Every file set we may have written, in any of the translations.
        val known = buildList {
            add(mapOf(defaultIndex(site)))
            // The language may have changed since the site was created, so the index in every
            // translation is accepted.
            defaultIndexContents(site).forEach { add(mapOf(defaultIndex(site).first to it)) }
            if (site.server.app) Texts.all(R.string.index_working).forEach { add(Configs.starterFiles(site, it)) }
        }
        // The file names must match one set exactly, so any added or missing file keeps the
        // directory.
        return known.any { set ->
            files == set.keys &&
                set.all { (name, content) -> File(dir, name).readText() == content }
        }
    }

    private fun defaultIndexContents(site: Site): List<String> {
        val working = Texts.all(R.string.index_working)
        val servers = Texts.all(R.string.server)
        // zip stops at the shorter list, so a language lacking either text is skipped.
        return working.zip(servers).map { (lang, server) ->
            Configs.defaultIndex(site, lang, server).second
        }
    }

    // ── database admin (phpMyAdmin) ──

    private fun dbAdminDir(): File = File(engine.root, "dbadmin")

    private fun dbAdminRoot(): File = File(dbAdminDir(), "phpmyadmin")

    /** Unpacks phpMyAdmin when its version changed, then rewrites its config and login script. */
    private fun prepareDbAdmin() {
        val version = File(dbAdminDir(), ".version")
        // A missing version file reads as null, so a first install unpacks just like a version
        // change.
        if (version.takeIf { it.isFile }?.readText() != DB_ADMIN_VERSION) {
            step(tr(R.string.step_preparing_dbadmin))
            // Fails here rather than unpacking over leftovers of the old version.
            check(engine.deleteTree(dbAdminDir()))
            dbAdminDir().mkdirs()
            val tar = File(ctx.cacheDir, "phpmyadmin.tar")
            try {
                ctx.assets.open("dbadmin/phpmyadmin.tar").use { input ->
                    tar.outputStream().use { input.copyTo(it) }
                }
                guest("/system/bin/tar xf '${tar.path}' -C '${dbAdminDir().path}'", 600)
            } finally {
                // The copied archive is removed even when extraction fails.
                tar.delete()
            }
            // The version is written only after extraction succeeds, so a failed or partial unpack
            // is redone on the next call.
            version.writeText(DB_ADMIN_VERSION)
        }

        File(engine.tmp, "phpmyadmin").mkdirs()
        File(dbAdminRoot(), "config.inc.php")
            .writeText(Configs.phpMyAdmin(engine, Settings.dbAdminSecret(ctx)))
        File(dbAdminRoot(), "panelhost-login.php")
            .writeText(Configs.phpMyAdminLogin(autologinDir().path))
        autologinDir().mkdirs()
    }

    /** Keep phpMyAdmin beside the existing sites instead of launching another web server. */
    private fun dbAdminServer(sites: List<Site> = served()): ServerType? {
        if (!Settings.dbAdmin(ctx)) return null
        val active = sites
        // NGINX wins, LiteSpeed only when installed, then Apache; with no served sites NGINX is
        // the default.
        active.firstOrNull { it.server == ServerType.NGINX }?.let { return ServerType.NGINX }
        if (active.any { it.server == ServerType.LITESPEED } && ServerType.LITESPEED in available()) {
            return ServerType.LITESPEED
        }
        active.firstOrNull { it.server == ServerType.APACHE }?.let { return ServerType.APACHE }
        return ServerType.NGINX
    }

    /** Switches the database admin on or off and reconfigures the stack. */
    fun setDbAdmin(enabled: Boolean) = job(tr(R.string.job_applying)) {
        // 8101 is the port the phpMyAdmin links use, so a site already on it blocks enabling.
        if (enabled && store.sites().any { it.port == Site.DB_ADMIN_PORT }) {
            error(tr(R.string.err_dbadmin_port, Site.DB_ADMIN_PORT))
        }
        Settings.setDbAdmin(ctx, enabled)
        reconfigure()
    }


    /** Levanta lo que está desplegado. Devuelve qué levantó.
     *  Must be called OFF the main thread.
     *  [check]=falso omite la espera de arranque. */
    private fun applyWeb(includeMail: Boolean = true, check: Boolean = true): List<String> {
        val started = mutableListOf<String>()
        val sites = served()
        // DB Admin va con nginx como cualquier vhost: si está sirviéndose
        // por su puerto, nginx debe quedarse aunque no haya otros sitios.
        val adminOn = dbAdminServer(sites) == ServerType.NGINX
        // PHP sirve al gestor web y a los sitios .php.
        if (Settings.dbAdmin(ctx) || mailOn() || sites.any { it.servesPhp }) {
            if (!engine.alive("php")) {
                step(tr(R.string.step_starting, "PHP"))
                engine.spawn("php", "exec php-fpm -F -y '${engine.conf}/php-fpm.conf' "
                    + "-c '${engine.conf}/php.ini'")
            }
            // Added even when already running, so the later check covers it too.
            started += "php"
        } else {
            engine.stop("php")
        }
        if (adminOn || mailOn() || sites.any { it.server == ServerType.NGINX }) {
            // nginx also runs for DB Admin and mail; QUIT lets it stop gracefully.
            spawnWeb(
                id = "nginx",
                name = "nginx",
                files = listOf(File(engine.conf, "nginx.conf")),
                cmd = "exec nginx -e '${engine.logs}/nginx-error.log' "
                    + "-c '${engine.conf}/nginx.conf' -g 'daemon off;'",
                stopSignal = "QUIT",
            )
            started += "nginx"
        } else {
            engine.stop("nginx")
        }
        if (sites.any { it.server == ServerType.APACHE }) {
            spawnWeb("apache", "Apache", listOf(File(engine.conf, "httpd.conf")),
                "exec ${engine.program("httpd")} -f '${engine.conf}/httpd.conf' " +
                    "-DFOREGROUND")
            started += "apache"
        } else {
            engine.stop("apache")
        }
        // listFiles gives null when vhosts is missing; sorting keeps the stamp order stable
        // between runs.
        if (sites.any { it.server == ServerType.LITESPEED } &&
            ServerType.LITESPEED in available()) {
            val ols = File(engine.prefix, "ols/conf")
            val files = listOf(File(ols, "httpd_config.conf")) +
                (File(ols, "vhosts").listFiles() ?: emptyArray())
                    .sortedBy { it.name }
            spawnWeb("litespeed", "OpenLiteSpeed", files, liteSpeedCommand())
            started += "litespeed"
        } else {
            engine.stop("litespeed")
        }
        // check=false keeps this to the single 2 s wait below.
        if (includeMail && applyMailService(check = false)) {
            started += "mail"
        }
        // Every server uses the same post-start check below.
        if (check) {
            Thread.sleep(2_000)
            warnDead(started)
        }
        return started
    }

    /** Applies the mail service; returns false while it is disabled.
     *  [check] decides whether an early death produces a warning. */
    private fun applyMailService(check: Boolean = true): Boolean {
        val cfg = Settings.mail(ctx)
        if (!mailOn()) {
            engine.stop("mail")
            mailApplied = null
            // The inbox stops together with the engine.
            Mail.applyInbound(null)
            return false
        } else {
            // A failed mail apply only warns, and inbound is still applied.
            runCatching { applyMail(cfg) }.onFailure {
                warn(tr(R.string.warn_mail, it.message.orEmpty()))
            }
            // Inbound only runs when it is enabled and at least one domain
            // accepts mail.
            runCatching {
                Mail.applyInbound(if (cfg.inbound && cfg.domains.isNotEmpty()) cfg else null)
            }.onFailure {
                warn(tr(R.string.warn_mail_inbound, it.message.orEmpty()))
            }
            if (check) {
                Thread.sleep(2_000)
                if (!engine.alive("mail")) {
                    warn(tr(R.string.warn_not_started) + "\nmail: " +
                        engine.logTail("mail").ifBlank { tr(R.string.no_output) })
                }
            }
        }
        return true
    }

    /** Spawn a web server only if it isn't running ALREADY with these
     *  exact configs — a change in the configs restarts it; what is
     *  identical is left running. */
    private val stamps = ConcurrentHashMap<String, String>()

    private fun spawnWeb(
        id: String,
        name: String,
        files: List<File>,
        cmd: String,
        stopSignal: String = "TERM",
    ) {
        // Joined with NUL separators so two different file lists cannot collapse to the same text;
        // a missing file contributes its name with empty content.
        val stamp = files.joinToString("\u0000") { "${it.name}\n${if (it.isFile) it.readText() else ""}" }
        // Restarts only when the process is dead or any config text differs; otherwise it is left
        // running with no step shown.
        if (engine.alive(id) && stamps[id] == stamp) return
        step(tr(R.string.step_starting, name))
        engine.spawn(id, cmd, stopSignal)
        // Stored after spawn, so if spawn throws, the old stamp stays and the next call tries
        // again.
        stamps[id] = stamp
    }

    /** Prepares OpenLiteSpeed's runtime folders and the lshttpd/.t link
     *  into its own tree, and returns the command that starts it with its
     *  PID file under the run folder. */
    private fun liteSpeedCommand(): String {
        val ols = File(engine.prefix, "ols")
        val ram = File(ols, ".t")
        File(ram, "shm").mkdirs()
        File(ram, "lshttpd").mkdirs()
        File(engine.tmp, "litespeed/swap").mkdirs()
        File(engine.tmp, "litespeed/cache").mkdirs()
        val link = File(ram, "lshttpd/.t")
        // A missing link makes readlink throw, which becomes null, so the link is rebuilt; a link
        // already pointing at .t is kept.
        if (runCatching { Os.readlink(link.path) }.getOrNull() != ram.path) {
            // symlink fails when the path already exists, so whatever is there is removed first.
            engine.deleteTree(link)
            Os.symlink(ram.path, link.path)
        }
        return "cd '${ols}' && OLS_PID_FILE='${engine.run}/litespeed.pid' exec " +
            "ld-glibc --library-path '${engine.prefix}/glibc/lib' '${ols}/bin/openlitespeed' -n"
    }

    /** Carpeta antigua del código de un sitio: la de sitios internos o la
     *  compartida. */
    private fun legacyDir(site: Site) = File(
        if (site.internal) engine.internalSites else engine.sharedSites, site.folderName)

    /** Dónde reside el código del sitio: con acceso a todos los archivos,
     *  en sitesRoot si ya existe allí o no hay carpeta antigua; si no, en
     *  la carpeta antigua. */
    private fun siteDir(site: Site): File {
        val home = File(engine.sitesRoot, site.folderName)
        val legacy = legacyDir(site)
        // Without file access the legacy folder is always used; with access it is used only while
        // it exists and home does not.
        return if (hasFileAccess() && (home.exists() || !legacy.exists())) home else legacy
    }

    fun sitePath(site: Site): String = siteDir(site).path

    /** The site's code folder. */
    fun siteFolder(site: Site): File = siteDir(site)

    /** Mueve a sitesRoot los sitios que aún viven en su carpeta antigua. */
    private fun migrateSites() {
        engine.sitesRoot.mkdirs()
        for (s in store.sites()) {
            val legacy = legacyDir(s)
            val home = File(engine.sitesRoot, s.folderName)
            // An existing home is never overwritten, so a site already moved is skipped.
            if (legacy.isDirectory && !home.exists()) {
                step(tr(R.string.step_moving_to_home, s.name, home.path))
                // App sites are moved without their node_modules.
                move(legacy, home, skipModules = s.server.app)
                // App sites then get their dependencies set up again.
                if (s.server.app) runCatching { dependencies(s) }
                    .onFailure { warn("${s.name}: ${it.message}") }
            }
        }
    }

    /** Mueve `from` → `to`: un rename si se puede; si no, una copia con tar
     *  a una carpeta temporal que luego se renombra a `to`. Si la copia
     *  falla, se borra la copia parcial (nunca `from`) y se informa del
     *  error. */
    private fun move(from: File, to: File, skipModules: Boolean = false) {
        to.parentFile?.mkdirs()
        // A rename cannot leave out node_modules, so skipModules always takes the copy path; a
        // rename across filesystems also fails here and falls back to the copy.
        if (!skipModules && from.renameTo(to)) return
        val staging = File(to.parentFile, "${to.name}.moviendo")
        // Removes leftovers from an earlier interrupted copy under the same staging name.
        engine.deleteTree(staging)
        staging.mkdirs()
        // Sin node_modules si se pide.
        val skip = if (skipModules) "--exclude=./node_modules " else ""
        // Each ' in a path becomes '\'' (close quote, escaped quote, reopen) so the path stays one
        // shell word.
        try {
            // pipefail: a failing tar on either side fails the copy.
            guest("set -o pipefail; /system/bin/tar -cf - $skip" +
                "-C '${from.path.replace("'", "'\\''")}' . | /system/bin/tar -xf - " +
                "-C '${staging.path.replace("'", "'\\''")}'",
                3_600)
        } catch (e: Exception) {
            // Only the staging copy is removed; from stays whole and the error still reaches the
            // caller.
            engine.deleteTree(staging)
            throw e
        }
        if (!staging.renameTo(to)) {
            throw IllegalStateException(tr(R.string.err_restore_move, to.path))
        }
        // from is deleted only after to holds the full copy; check throws if that deletion fails.
        check(engine.deleteTree(from))
    }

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
            site.port == Site.ADMIN_PORT && previous?.port != Site.ADMIN_PORT ->
                tr(R.string.err_port_admin, Site.ADMIN_PORT)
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
        return (Site.FIRST_PORT..65535).first {
            it !in taken && Bandwidth.internalPort(it) !in taken && !Site.reserved(it)
        }
    }

    /** Add a site, or edit (or move) one, and apply it. */
    fun saveSite(site: Site, replacing: String? = null, installWordPress: Boolean = false) = job(
        if (installWordPress) tr(R.string.job_creating_wp_site) else tr(R.string.job_applying)
    ) {
        // Checked before anything is stored or moved, so a refused WordPress install changes
        // nothing.
        if (installWordPress && !state.value.running) error(tr(R.string.err_wp_needs_server))
        validate(site, replacing)?.let { error(it) }

        // The stored site is found by the name it had before the edit.
        val oldName = replacing ?: site.name
        val current = store.sites().firstOrNull { it.name == oldName }
        // Carry this site's own measurements across a rename...
        if (current != null && current.name != site.name) traffic.rename(current.name, site.name)
        // ...and its files across a change of folder.
        if (current != null && siteDir(current) != siteDir(site)) moveFiles(current, site)

        // Dropping the old entry by its pre-edit name and appending the edited one replaces it
        // even after a rename.
        store.saveSites(store.sites().filterNot { it.name == oldName } + site)
        // A WordPress site moving to LiteSpeed gets the LiteSpeed cache plugin.
        val writtenInto = siteDir(site)
        // A new site (current is null) counts as moving to LiteSpeed.
        if (current?.server != ServerType.LITESPEED && site.server == ServerType.LITESPEED &&
            File(writtenInto, "wp-config.php").isFile && !File(writtenInto, "wp-content/plugins/litespeed-cache").exists()
        ) {
            liteSpeedCachePlugin(writtenInto)
        }
        reconfigure()
        // The install runs after reconfigure, so the server already serves the new site.
        if (installWordPress) wordPressInto(site.name)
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
            freshLog = false)
        appRuns[site.name] = appSignature(site)
    }

    /** The environment an app's process sees: its port, a loopback bind, production mode,
     * the local mail relay, quiet npm, and the per-site bin dir. Spawned text is evaluated
     * by a shell, so every interpolated path is quoted. */
    private fun appEnv(site: Site) =
        "export PORT=${portOf(site)} HOST=127.0.0.1 NODE_ENV=production PYTHONUNBUFFERED=1 " +
            "SMTP_HOST=127.0.0.1 SMTP_PORT=${Mail.SMTP_PORT} " +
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

    /**
     * Pull or clone a site's repository, install its dependencies, then (if
     * it is a running app) restart it so it serves the new code.
     */
    fun deploy(name: String) = job(tr(R.string.job_deploying, name)) {
        val site = store.sites().firstOrNull { it.name == name } ?: error(tr(R.string.err_site_missing))
        val dir = siteDir(site)
        if (site.repo != null) {
            if (File(dir, ".git").isDirectory) {
                step(tr(R.string.step_git_pull))
                // Fast-forward only, so a diverged checkout fails instead of creating a merge
                // commit.
                tool(dir, "git pull --ff-only 2>&1", 900)
            } else {
                // Refuse to clone over a folder that is not untouched.
                if (!untouched(site)) error(tr(R.string.err_deploy_folder_not_empty))
                step(tr(R.string.step_git_clone))
                // Clear the untouched folder so the clone gets its target path to itself.
                check(engine.deleteTree(dir))
                // With no branch this adds nothing. The "--" below keeps a repository value
                // starting with '-' from being read as an option.
                val branch = site.branch?.let { "--branch ${shellQuote(it)} " } ?: ""
                dir.parentFile?.mkdirs()
                tool(dir.parentFile ?: engine.internalSites,
                    "git clone --depth 1 $branch-- ${shellQuote(site.repo)} ${shellQuote(dir.path)} 2>&1", 1800)
            }
        }
        dependencies(site)
        if (site.server.app && state.value.running && !site.stopped) {
            engine.stop(appService(name))
            startApp(site)
        }
        step(tr(R.string.step_deployed, name))
    }

    /** (Re)install and build the dependencies of an existing site. */
    fun installDependencies(name: String) = job(tr(R.string.job_installing_deps, name)) {
        val site = store.sites().firstOrNull { it.name == name } ?: error(tr(R.string.err_site_missing))
        if (!dependencies(site)) step(tr(R.string.step_no_deps))
        if (site.server.app && state.value.running && !site.stopped) {
            engine.stop(appService(name))
            startApp(site)
        }
    }

    /**
     * Install a site's dependencies: npm packages (and a build, if the
     * package defines one) and Python packages into the app folder.
     * Returns whether anything ran.
     */
    private fun dependencies(site: Site): Boolean {
        val dir = siteDir(site)
        val pkg = File(dir, "package.json")
        var ran = false
        if (pkg.isFile && engine.hasBinary("node")) {
            step(tr(R.string.step_npm_install))
            tool(dir, "${appEnv(site)} npm install --include=dev 2>&1", 1800)
            linkBins(site)
            // A malformed package.json gives null scripts, which skips the build instead of
            // failing.
            val scripts = runCatching { JSONObject(pkg.readText()).optJSONObject("scripts") }.getOrNull()
            if (scripts?.has("build") == true) {
                step(tr(R.string.step_npm_build))
                tool(dir, "${appEnv(site)} npm run build 2>&1", 1800)
            }
            ran = true
        }
        val req = File(dir, "requirements.txt")
        // A blank requirements file counts as nothing to install.
        if (req.isFile && req.readText().isNotBlank() && engine.hasBinary("python3.14")) {
            step(tr(R.string.step_pip_install))
            // Packages go into the app's .packages folder, not site-packages.
            tool(dir, "${appEnv(site)} python -m pip install --disable-pip-version-check " +
                "--upgrade --target .packages -r requirements.txt 2>&1", 1800)
            // Returning here reports true whether or not npm ran.
            return true
        }
        return ran
    }

    /** Run a deploy tool inside [dir], streaming its output as steps. */
    private fun tool(dir: File, cmd: String, timeoutSec: Long): String =
        check(engine.exec("cd ${shellQuote(dir.path)} && $cmd", timeoutSec, ::step, true))

    private fun mailOn(): Boolean = Settings.mail(ctx).enabled && Mail.installed(engine)

    /** Bring the mail server in line with the saved configuration: base
     *  setup on the first boot, then the settings plan. */
    private fun applyMail(mail: MailConfig) {
        if (Mail.basePending(engine)) {
            // Stop the main server first so the port wait below can only succeed against the setup
            // process.
            engine.stop("mail")
            step(tr(R.string.step_mail_setup))
            // Run the setup process until the base plan is applied, then stop it.
            engine.spawn("mail-setup", Mail.command(engine, mail, true))
            try {
                waitForPort(Mail.API_PORT, 60)
                mailPlan(mail, Mail.basePlan())
            } finally { engine.stop("mail-setup") }
            Mail.markBaseDone(engine)
            // Forget the last plan so the settings plan is always applied after base setup.
            mailApplied = null
        }
        val alreadyRunning = engine.alive("mail")
        spawnWeb("mail", "Stalwart", listOf(Mail.configFile(engine)), Mail.command(engine, mail, false))
        val plan = Mail.settingsPlan(mail)
        // Skip only when the server was already alive before this call and the plan is unchanged.
        // A freshly spawned server always gets the plan.
        if (alreadyRunning && mailApplied == plan) return
        waitForPort(Mail.API_PORT, 60)
        mailPlan(mail, plan)
        mailApplied = plan
        refreshMailboxes(mail)
    }

    /** Apply one ndjson plan through the mail CLI. */
    private fun mailPlan(mail: MailConfig, plan: String): String {
        // The plan can carry passwords, so the file is deleted in the finally block even when
        // apply fails.
        val file = File(engine.tmp, "mail-plan.ndjson").apply { writeText(plan) }
        try {
            return guest(Mail.cli(engine, mail, "apply --file '${file.path}'") + " 2>&1", 120)
        } finally { file.delete() }
    }

    private fun refreshMailboxes(mail: MailConfig) {
        // If the query or parse fails, keep the previous list.
        mailboxes = runCatching {
            Mail.parseMailboxes(check(engine.exec(
                Mail.cli(engine, mail, "query Account --json --fields id,emailAddress"), 60)))
        }.getOrDefault(mailboxes)
    }

    /** Block until a TCP port accepts connections, or fail with the log tail. */
    private fun waitForPort(port: Int, seconds: Int) {
        // Each attempt waits up to 400 ms to connect and then sleeps 500 ms, so 60 seconds gives
        // 120 attempts. That is at least 60 s in total and up to about 108 s if every connect
        // times out.
        repeat(seconds * 2) {
            if (runCatching { Socket().use {
                it.connect(InetSocketAddress("127.0.0.1", port), 400) } }.isSuccess) return
            Thread.sleep(500)
        }
        // During first-boot setup only the mail-setup process has been writing logs, so its tail
        // is used when the mail log is blank.
        error(tr(R.string.err_mail_start, engine.logTail("mail").ifBlank { engine.logTail("mail-setup") }))
    }

    private fun requireMailRunning(): MailConfig {
        val mail = Settings.mail(ctx)
        if (!state.value.running || !engine.alive("mail")) error(tr(R.string.err_mail_off))
        return mail
    }

    /** Add one mail account. */
    fun createMailbox(address: String, password: String) = job(tr(R.string.job_applying)) {
        val mail = requireMailRunning()
        val local = address.substringBefore('@').trim().lowercase()
        // An address without '@' yields an empty domain, which never matches a configured domain.
        val domain = address.substringAfter('@', "").trim().lowercase()
        if (!MailConfig.LOCAL.matches(local) || domain !in mail.domains)
            error(tr(R.string.err_mailbox_address))
        if (password.length < 8) error(tr(R.string.err_mailbox_password))
        mailboxPlan(mail, Mail.mailboxPlan(local, domain, password))
        refreshMailboxes(mail)
    }

    fun deleteMailbox(id: String) = job(tr(R.string.job_applying)) {
        val mail = requireMailRunning()
        // The id is pasted inside single quotes in a shell command, so only letters and digits are
        // accepted.
        if (!id.matches(Regex("[A-Za-z0-9]{1,40}"))) error(tr(R.string.err_mailbox_address))
        guest(Mail.cli(engine, mail, "delete Account --ids '$id'") + " 2>&1", 60)
        refreshMailboxes(mail)
    }

    fun setMailboxPassword(id: String, password: String) = job(tr(R.string.job_applying)) {
        val mail = requireMailRunning()
        if (!id.matches(Regex("[A-Za-z0-9]{1,40}"))) error(tr(R.string.err_mailbox_address))
        if (password.length < 8) error(tr(R.string.err_mailbox_password))
        val verb = org.json.JSONObject()
            .put("@type", "update").put("object", "Account").put("id", id)
            .put("value", org.json.JSONObject().put("credentials",
                org.json.JSONObject().put("0", org.json.JSONObject().put("@type", "Password")
                    .put("secret", password)))).toString() + "\n"
        mailboxPlan(mail, verb)
    }

    // Turn the server's "too weak" password rejection into an error the
    // operator can act on.
    private fun mailboxPlan(mail: MailConfig, plan: String) {
        try {
            mailPlan(mail, plan)
        } catch (e: Exception) {
            // Detection relies on the server's message text.
            if ((e.message ?: "").contains("too weak", ignoreCase = true))
                error(tr(R.string.err_mailbox_weak))
            else throw e
        }
    }

    /** Saves the configuration and reconfigures the engine. */
    fun setMail(config: MailConfig): Job = job(tr(R.string.job_applying)) {
        val clean = config.copy(
            relayHost = config.relayHost.trim(),
            relayUser = config.relayUser.trim(),
            domains = config.domains.map { it.trim().lowercase().removePrefix("@") }
                .filter { it.isNotEmpty() }.distinct(),
        )
        if (clean.relayHost.isNotEmpty() && !MailConfig.HOST.matches(clean.relayHost))
            throw IllegalStateException(tr(R.string.err_mail_host))
        if (clean.relayPort !in 1..65535)
            throw IllegalStateException(tr(R.string.err_mail_port))
        if (clean.relaySecurity !in setOf("starttls", "tls", "none"))
            throw IllegalStateException(tr(R.string.err_mail_security))
        clean.domains.firstOrNull { !MailConfig.DOMAIN.matches(it) }?.let {
            throw IllegalStateException(tr(R.string.err_mail_domain, it))
        }
        if (clean.inbound && clean.domains.isEmpty())
            throw IllegalStateException(tr(R.string.err_mail_inbound_domains))
        if (clean.enabled && !Mail.installed(engine))
            throw IllegalStateException(tr(R.string.err_mail_addon))
        // Conservamos los campos que no edita este formulario (token, clave...).
        val current = Settings.mail(ctx)
        Settings.setMail(
            ctx,
            clean.copy(
                adminSecret = current.adminSecret,
                inboundToken = current.inboundToken,
                desKey = current.desKey,
            ),
        )
        reconfigure()
    }

    /** Replaces the inbound token with a new random one and reconfigures the engine. */
    fun newMailSecret(): Job = job(tr(R.string.job_applying)) {
        Settings.setMail(ctx, Settings.mail(ctx).copy(inboundToken = Settings.randomPassword(40)))
        reconfigure()
    }

    /**
     * Sends a test message to [to]. The sender is the first known mailbox, else an
     * address at the first configured domain, else an address at localhost.
     */
    fun sendTestMail(to: String): Job = job(tr(R.string.job_mail_test)) {
        val config = requireMailRunning()
        if (!MailConfig.EMAIL.matches(to.trim()))
            throw IllegalStateException(tr(R.string.err_mail_address))
        val from = mailboxes.firstOrNull()?.address
            ?: "panelhost@${config.domains.firstOrNull() ?: "localhost"}"
        val failure = Mail.deliver(from, listOf(to.trim()), Mail.testMessage(from, to.trim()))
        if (failure != null) throw IllegalStateException(failure)
        step(tr(R.string.step_mail_test, to.trim()))
    }

    // ---- add-ons -------------------------------------------------------

    /**
     * Carpeta de donde se instalan los add-ons OFFLINE:
     * `PanelHost/complementos` bajo [Environment.getExternalStorageDirectory].
     */
    fun addonsFolder(): File = File(Environment.getExternalStorageDirectory(), "PanelHost/complementos")

    /** Servidor web que respalda un complemento de servidor. */
    private fun addonServer(name: String): ServerType =
        when (name) {
            "apache" -> ServerType.APACHE
            else -> ServerType.LITESPEED
        }

    private fun addonInfos(sites: List<Site>): List<AddonInfo> =
        engine.knownAddons.map { addon ->
            AddonInfo(
                name = addon.name,
                label = when (addon.name) {
                    "apache" -> ServerType.APACHE.label
                    "openlitespeed" -> "OpenLiteSpeed"
                    else -> tr(R.string.addon_mail)
                },
                version = addon.version,
                file = addon.file,
                size = addon.size,
                installed = engine.addonVersion(addon.name),
                fileFound = File(addonsFolder(), addon.file).isFile,
                inUse = when {
                    // Un add-on de servidor lo usan sus sitios; el de correo, el ajuste.
                    addon.name == "mail" -> Settings.mail(ctx).enabled
                    else -> sites.any { it.server == addonServer(addon.name) }
                },
            )
        }

    /** Instala un complemento desde su `.tar.zst` en [addonsFolder]. */
    fun installAddon(name: String): Job = job(tr(R.string.job_addon_install)) {
        val addon = engine.knownAddons.firstOrNull { it.name == name }
            ?: throw IllegalStateException(tr(R.string.err_addon_unknown))
        val tarball = File(addonsFolder(), addon.file)
        if (!tarball.isFile)
            throw IllegalStateException(
                tr(R.string.err_addon_file, addon.file, addonsFolder().path),
            )
        step(tr(R.string.step_addon_install, addon.file))
        check(engine.installAddon(addon, tarball))
        reconfigure()
    }

    /** Quita un complemento. Los de servidor se niegan si algún sitio lo usa. */
    fun removeAddon(name: String): Job = job(tr(R.string.job_addon_remove)) {
        if (name == "mail") {
            if (Settings.mail(ctx).enabled)
                throw IllegalStateException(tr(R.string.err_addon_mail_on))
            engine.removeAddon(name)
            return@job
        }
        val type = addonServer(name)
        val sites = store.sites().filter { it.server == type }
        if (sites.isNotEmpty())
            throw IllegalStateException(
                tr(R.string.err_addon_in_use, sites.joinToString(", ") { it.name }),
            )
        engine.removeAddon(name)
    }

    // ---- backups -------------------------------------------------------

    /** Backs up a site, or every site when [name] is null. */
    fun backup(name: String?): Job = job(tr(R.string.job_backup)) {
        val targets = store.sites().filter { name == null || it.name == name }
        if (targets.isEmpty()) throw IllegalStateException(tr(R.string.err_site_missing))
        targets.forEach { site -> makeBackup(site) }
    }


    /** Incremental backup base for [site], or null when a full one is in order:
     *  no prior backup with a manifest, a chain missing from some destination,
     *  or a chain longer than six links. */
    private fun incrementalBase(site: Site, targets: List<Pair<String, File>>): File? {
        val base = backupStore.siteBackups(targets.first().second, site.id).lastOrNull() ?: return null
        if (!File(base, "manifest.gz").isFile) return null
        // The `return null` inside map leaves incrementalBase itself, so one destination lacking
        // the chain forces a full backup.
        val chains = targets.map { (_, dest) -> backupStore.chainIn(dest, base.name) ?: return null }
        // Only the first destination's chain length is checked.
        if (chains.first().size > 6) return null
        return base
    }

    /** Applies the retention rule on every place, once a new backup exists. */
    private fun pruneBackups(site: Site) {
        for ((_, dest) in backupStore.targets()) {
            for (old in backupStore.prunable(dest, site.id)) engine.deleteTree(old)
        }
    }

    /** Writes a backup of [site] under the first destination, copying it to
     *  the other destinations afterwards; incremental against the newest
     *  copy in the first destination when possible. */
    private fun makeBackup(site: Site) {
        val place = Settings.backupPlace(ctx)
        val targets = backupStore.destinations(place)
        if (place == "sd" && targets.none { it.first == "sd" }) warn(tr(R.string.warn_backup_no_sd))
        val dir = siteDir(site)
        if (!dir.isDirectory) error(tr(R.string.err_backup_no_files, site.name))
        // Locale.ROOT keeps the digits ASCII on any device locale. Two backups in the same second
        // get the same folder name.
        val stamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(Date())
        val backup = File(targets.first().second, "${site.id}_$stamp")
        // node_modules is excluded for app servers.
        val ignore = if (site.server.app) setOf("node_modules") else emptySet()
        // No manifest, no incremental.
        val now = Manifest.scan(dir, ignore)
        val base = if (now != null) incrementalBase(site, targets) else null
        val prev = base?.let { Manifest.read(File(it, "manifest.gz")) }
        backup.mkdirs()
        try {
            if (prev == null) {
                step(tr(R.string.step_backup_files, site.name))
                // Same exclusion as the scan ignore set, so the archive and the manifest agree.
                val skip = if (site.server.app) "--exclude=./node_modules " else ""
                guest("/system/bin/tar -czf '$backup/files.tar.gz' $skip-C '$dir' .", 3600)
            } else {
                // Directories are always listed because --no-recursion archives only the named
                // entry, so a folder's entry must exist for its changed children. Links are
                // re-archived whatever the manifest says.
                val changed = now!!.entries.filter { (path, entry) -> entry.type == 'd' || prev.entries[path] != entry || entry.type == 'l' }
                step(tr(R.string.step_backup_incremental, site.name, changed.count { it.value.type != 'd' }))
                val list = File(backup, ".list")
                list.writeText(buildList {
                    // "." puts the root directory's own entry into the list.
                    add(".")
                    changed.keys.forEach { add("./$it") }
                }.joinToString("\n", postfix = "\n"))
                try { guest("/system/bin/tar -czf '$backup/files.tar.gz' --no-recursion -C '$dir' -T '$list'", 3600) } finally { list.delete() }
            }
            now?.write(File(backup, "manifest.gz"))
            JSONObject().put("kind", if (prev == null) "full" else "incremental")
                .put("base", if (prev == null) JSONObject.NULL else base!!.name)
                .toString(2).let { File(backup, "backup.json").writeText(it) }
            val db = site.dbName
            // The name is pasted inside single quotes in a shell command. The regex (lowercase
            // start, 1 to 32 of [a-z0-9_]) rules out quotes and spaces.
            if (db != null && DB_NAME.matches(db) && state.value.running) {
                if (engine.alive("mariadb")) {
                    step(tr(R.string.step_backup_db, db))
                    val client = clientConfig()
                    // pipefail makes the chain fail if the dump fails.
                    guest("set -o pipefail; mariadb-dump --defaults-file='$client' --single-transaction --routines --triggers '$db' | /system/bin/gzip > '$backup/database.sql.gz'", 1800)
                }
            }
            File(backup, "site.json").writeText(store.siteJson(site).toString(2))
        } catch (e: Exception) {
            // A half-written backup is removed.
            engine.deleteTree(backup)
            throw e
        }
        // Copies start only after the first destination holds a complete backup.
        for ((place, dest) in targets.drop(1)) {
            step(tr(R.string.step_backup_copy, if (place == "sd") tr(R.string.backup_sd) else dest.path))
            dest.mkdirs()
            // A failed copy only warns; the backup already written stands.
            runCatching { guest("/system/bin/cp -r '$backup' '$dest/'", 3600) }
                .onFailure { warn(tr(R.string.warn_backup_copy, it.message ?: "")) }
        }
        // Pruning runs after copying, so the new backup exists on every place that succeeded.
        pruneBackups(site)
        step(tr(R.string.step_backup_done, site.name))
    }

    /** Puts a site back to the state saved in backup [id], files and
     *  database, extracting every link of its chain in turn. */
    fun restoreBackup(name: String, id: String): Job = job(tr(R.string.job_restore, name)) {
        val site = store.sites().firstOrNull { it.name == name } ?: error(tr(R.string.err_site_missing))
        val chain = backupStore.chain(id) ?: error(tr(R.string.err_backup_missing))
        // The last link is the requested backup, and its manifest and dump are the ones used.
        val idDir = chain.last()
        val dir = siteDir(site)
        // The live tree is parked, not deleted, so it can be put back if the
        // restore fails.
        val previous = File(dir.parentFile, "${dir.name}.antes-de-restaurar")
        // Clears a parked tree left by an earlier failed restore, so renameTo has a free target.
        engine.deleteTree(previous)
        // If it cannot be parked, stop before erasing anything.
        if (dir.exists() && !dir.renameTo(previous)) error(tr(R.string.err_restore_move, dir.path))
        // A failure mid-restore puts the previous site back.
        try {
            dir.mkdirs()
            step(tr(R.string.step_restore_files))
            // The whole chain is applied in order.
            val skip = if (site.server.app) "--exclude=./node_modules " else ""
            for (archive in chain) guest("/system/bin/tar -xzf '$archive/files.tar.gz' $skip-C '$dir'", 3600)
            // Each tar only ever adds, so paths removed after an earlier link
            // survive extraction; drop what the last manifest does not list.
            if (chain.size > 1) {
                val keep = Manifest.read(File(idDir, "manifest.gz")) ?: error(tr(R.string.err_backup_missing))
                // An unscannable tree counts as empty, so nothing is deleted.
                val now = Manifest.scan(dir, if (site.server.app) setOf("node_modules") else emptySet()) ?: Manifest(emptyMap())
                // Descending, so children go before their folder.
                for (path in now.entries.keys.filter { it !in keep.entries }.sortedDescending()) engine.deleteTree(File(dir, path))
            }
            val dump = File(idDir, "database.sql.gz")
            val db = site.dbName
            if (dump.isFile && db != null && DB_NAME.matches(db)) {
                // Restoring the dump needs the database server running.
                if (!state.value.running) error(tr(R.string.err_start_server_first))
                step(tr(R.string.step_restore_db, db))
                val client = clientConfig()
                guest("set -o pipefail; /system/bin/gzip -dc '$dump' | mariadb --defaults-file='$client' '$db'", 1800)
            }
        } catch (e: Exception) {
            // When no tree was parked, the site is left with no directory.
            engine.deleteTree(dir)
            if (previous.exists()) previous.renameTo(dir)
            throw e
        }
        // Settled: the previous state is only garbage now.
        engine.deleteTree(previous)
        if (site.server.app) dependencies(site)
        // Clear LiteSpeed's cache of the replaced site.
        if (site.server == ServerType.LITESPEED) engine.deleteTree(File(Configs.liteSpeedCacheDir(engine, site)))
        reconfigure()
        step(tr(R.string.step_restore_done, name))
    }

    /** Forgets a backup everywhere it exists. */
    fun deleteBackup(id: String): Job = job(tr(R.string.job_applying)) {
        val copies = backupStore.copies(id)
        if (copies.isEmpty()) error(tr(R.string.err_backup_missing))
        // check throws on the first failed delete. Copies removed before it stay removed.
        for (copy in copies) check(engine.deleteTree(copy))
    }

    /** Chooses where new backups go from here on. */
    fun setBackupPlace(place: String): Job = job(tr(R.string.job_applying)) {
        require(place in BackupStore.PLACES)
        Settings.setBackupPlace(ctx, place)
    }

    fun setAutoBackup(enabled: Boolean): Job = job(tr(R.string.job_applying)) {
        Settings.setAutoBackup(ctx, enabled)
    }

    fun setCache(name: String, enabled: Boolean): Job = job(tr(R.string.job_applying)) {
        store.saveSites(store.sites().map { if (it.name == name) it.copy(cache = enabled) else it })
        // Throws when no site has this name, after saveSites already wrote the unchanged list.
        val site = store.sites().first { it.name == name }
        // Turning it off discards what was cached.
        if (!enabled) engine.deleteTree(File(Configs.cacheDir(engine, site)))
        reconfigure()
    }


    // -- Cache -----------------------------------------------------------------------------

    /** Empties the cache directory of one site's server. */
    fun purgeCache(name: String) = job(tr(R.string.job_purging_cache)) {
        val site = store.sites().firstOrNull { it.name == name } ?: error(tr(R.string.err_site_missing))
        if (site.server == ServerType.LITESPEED) {
            val dir = File(Configs.liteSpeedCacheDir(engine, site))
            // If deletion fails, check throws and the job stops before the directory is recreated.
            check(engine.deleteTree(dir))
            dir.mkdirs()   // recreate the emptied cache directory
        } else {
            val dir = File(Configs.cacheDir(engine, site))
            check(engine.deleteTree(dir))
            // Drop the nginx config so it is written again.
            stamps.remove("nginx")
            reconfigure()
        }
    }

    // -- php.ini ---------------------------------------------------------------------------

    private fun phpIniFile(): File = File(ctx.filesDir, "php-custom.ini")

    /**
     * The user's custom PHP config text, or the template from [Configs.phpIniTemplate] when
     * none is saved.
     */
    fun phpIniCustom(): String = if (phpIniFile().isFile) {
        phpIniFile().readText()
    } else Configs.phpIniTemplate(tr(R.string.php_ini_header))

    /** The base php.ini generated for the engine. */
    fun phpIniBase(): String = Configs.phpIni(engine)

    /**
     * Checks [text] appended to the base php.ini by loading it with the PHP CLI. Returns the
     * problems found, or null when it loads or PHP is not installed.
     */
    fun checkPhpIni(text: String): String? {
        if (!engine.installed()) return null
        val dir = File(engine.tmp, "php-ini-check").apply { mkdirs() }
        val file = File(dir, "php.ini")
        // The base config is put in front, so the custom text is checked as it would be loaded at
        // run time.
        file.writeText(Configs.phpIni(engine) + "\n" + text)
        val result = engine.exec("php -c '${dir.path}/php.ini' -r 'echo \"ok\";'", 30)
        // The result is already captured, so the scratch directory can go before it is inspected.
        engine.deleteTree(dir)
        // Output lines that show the config did not load cleanly.
        val problems = result.output.lines().filter {
            it.contains("syntax error") || it.contains("Unable to load") || it.contains("Invalid")
        }.joinToString("\n").trim()
        // Matched problem lines come first. Otherwise the whole output is returned only when PHP
        // exited with a failure, and a clean run gives null.
        return problems.ifEmpty { if (!result.ok) result.output.trim() else null }
    }

    /**
     * Saves the user's custom PHP config ([text] null = reset to the template) after checking
     * it. When the stack is running, the configs are written again and PHP is restarted.
     */
    fun savePhpIni(text: String?) = job(tr(R.string.job_saving_php_ini)) {
        if (text == null) {
            phpIniFile().delete()
        } else {
            // A failed check aborts the job before anything is written. When PHP is not installed,
            // checkPhpIni returns null and the text is saved unchecked.
            checkPhpIni(text)?.let { error(tr(R.string.err_php_ini, it)) }
            phpIniFile().writeText(text)
        }
        if (state.value.running) {
            // The configs are written before php is stopped, so its next start reads the new file.
            writeConfigs()
            step(tr(R.string.step_restarting_php))
            engine.stop("php")
            applyWeb()
        }
    }

    // -- Tunnels ---------------------------------------------------------------------------

    /** Process name of a site's tunnel: "tunnel-<site>" with dots replaced. */
    private fun tunnelService(name: String) = "tunnel-" + name.replace('.', '_')

    /**
     * Flips one site's tunnel flag. Tunnels are applied only when the stack is running —
     * otherwise the flag waits for the next start.
     */
    fun setTunnel(name: String, enabled: Boolean) = job(tr(R.string.job_applying)) {
        // The map copies every site and flips only the named one. A missing name is detected
        // afterwards, because the map itself cannot fail.
        val sites = store.sites().map { if (it.name == name) it.copy(tunnel = enabled) else it }
        if (sites.none { it.name == name }) error(tr(R.string.err_site_missing))
        store.saveSites(sites)
        if (state.value.running) applyTunnels()
    }

    /** cloudflared's account certificate, written by the login. */
    private fun cloudflareCert() = File(engine.root, ".cloudflared/cert.pem")

    /**
     * The tunnel id in a token's claims (URL-safe base64 JSON, id under "t"), or null when the
     * token cannot be read or holds no valid id.
     */
    fun tunnelIdOf(token: String): String? = runCatching {
        // A decode or JSON error is caught by runCatching and gives null.
        val json = String(Base64.decode(token, Base64.URL_SAFE))
        JSONObject(json).getString("t").takeIf { TUNNEL_ID.matches(it) }
    }.getOrNull()

    /**
     * Stores a token for a named tunnel (null removes it). Accepts the raw token, text that
     * contains it, or the tunnel's id, which is resolved to a token through cloudflared and
     * needs the Cloudflare login certificate.
     */
    fun setTunnelToken(input: String?) = job(tr(R.string.job_configuring_tunnel)) {
        val text = input?.trim()
        // Order of lookup: a token found in the text, then a tunnel id resolved through
        // cloudflared, then a format error. Null input gives a null token, which clears the stored
        // one.
        val token = text?.let { t ->
            TOKEN_IN_TEXT.find(t)?.value
                ?: (TUNNEL_ID.find(t)?.value ?: error(tr(R.string.err_token_format)))
                    .let { tokenFromId(it) }
        }
        // Every token has to carry a valid tunnel id, even one found in pasted text or printed by
        // cloudflared.
        if (token != null && tunnelIdOf(token) == null) error(tr(R.string.err_token_format))
        Settings.setTunnelToken(ctx, token)
        if (state.value.running) {
            // Restart cloudflared with the new token.
            engine.stop("cloudflared")
            applyTunnels()
        }
    }

    private fun tokenFromId(id: String): String {
        // Resolving an id needs the certificate that the login writes.
        if (!cloudflareCert().isFile) error(tr(R.string.err_tunnel_id_needs_login))
        step(tr(R.string.step_tunnel_token_from_id))
        val result = engine.exec(
            "cloudflared tunnel --origincert '${cloudflareCert()}' token $id 2>&1", 60
        )
        // The error shows only the last output line, or an empty string when there was no output.
        return TOKEN_IN_TEXT.find(result.output)?.value
            ?: error(tr(R.string.err_tunnel_id_rejected,
                (result.output.trim().lines().lastOrNull() ?: "")))
    }

    /**
     * Starts `cloudflared tunnel login` and waits until its log shows the login URL; fails
     * with the log tail when it does not appear.
     */
    fun startCloudflareLogin() = job(tr(R.string.job_cloudflare_login)) {
        if (!engine.hasBinary("cloudflared")) error(tr(R.string.err_server_unavailable, "cloudflared"))
        engine.spawn("cloudflared-login", "exec cloudflared tunnel login")
        // This polls 30 times at 500 ms, about 15 s in all. return@job ends the job as a success.
        repeat(30) {
            if (LOGIN_URL.containsMatchIn(engine.logText("cloudflared-login"))) return@job
            Thread.sleep(500)
        }
        error(engine.logTail("cloudflared-login").ifBlank { tr(R.string.no_output) })
    }

    fun cloudflareLogout() = job(tr(R.string.job_applying)) {
        engine.stop("cloudflared-login")
        cloudflareCert().delete()
    }

    /**
     * The public https hostnames of the running named tunnel, keyed by local port, read from
     * the last ingress config that cloudflared logged. Only http(s) services on the local
     * host count; wildcard and blank hostnames are skipped.
     */
    private fun namedTunnelHosts(): Map<Int, List<String>> {
        if (Settings.tunnelToken(ctx) == null || !engine.alive("cloudflared")) return emptyMap()
        // Only the last logged configuration counts, because a later update replaces an earlier
        // one.
        val version = engine.logText("cloudflared").lineSequence().lastOrNull {
            it.contains("Updated to new configuration")
        } ?: return emptyMap()
        // The payload is the text between config=\" and the last \" version=. If either marker is
        // missing the result is empty, and no hosts are reported.
        val payload = version.substringAfter("config=\"", "")
            .substringBeforeLast("\" version=", "")
        if (payload.isEmpty()) return emptyMap()
        return runCatching {
            // This undoes the log's escaping of quotes, then of backslashes, before parsing. Any
            // parse failure ends in the empty map below.
            val ingress = JSONObject(payload.replace("\\\"", "\"").replace("\\\\", "\\"))
                .optJSONArray("ingress") ?: return@runCatching emptyMap()
            val result = mutableMapOf<Int, MutableList<String>>()
            for (index in 0 until ingress.length()) {
                val rule = ingress.getJSONObject(index)
                val hostname = rule.optString("hostname").takeIf { it.isNotBlank() && "*" !in it } ?: continue
                val service = Uri.parse(rule.optString("service"))
                if (service.scheme !in listOf("http", "https") || service.host !in listOf("localhost", "127.0.0.1", "0.0.0.0", "::1")) continue
                val port = service.port.takeIf { it > 0 } ?: if (service.scheme == "https") 443 else 80
                result.getOrPut(port) { mutableListOf() }.add("https://$hostname")
            }
            result
        }.getOrDefault(emptyMap())
    }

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
        if (!engine.alive(NAMED_TUNNEL)) return false
        return "Updated to new configuration" in engine.logText(NAMED_TUNNEL)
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
            engine.stop(NAMED_TUNNEL)
            return
        }
        // A running named tunnel is left as it is and not restarted.
        if (engine.alive(NAMED_TUNNEL)) return
        step(tr(R.string.step_connecting_tunnel))
        // the token goes inside single quotes in a shell line - escape any quote it holds
        val quotedToken = token.replace("'", "'\\''")
        engine.spawn(NAMED_TUNNEL, "TUNNEL_TOKEN='$quotedToken' exec cloudflared tunnel --no-autoupdate run")
    }

    // reopens the tunnels when one of them has died, at most once a minute
    internal fun healTunnels() {
        val dead = served().any { it.tunnel && it.name !in domainSites && !engine.alive(tunnelService(it.name)) } ||
            (Settings.tunnelToken(ctx) != null && !engine.alive(NAMED_TUNNEL))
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
        "Registered tunnel connection" in engine.logText(NAMED_TUNNEL)

    // where the shared tunnel stands right now
    private fun namedTunnelStatus(): String? {
        if (Settings.tunnelToken(ctx) == null) return null
        // A stopped server is reported before the process check.
        if (!state.value.running) return tr(R.string.server_stopped)
        if (!engine.alive(NAMED_TUNNEL)) return tr(R.string.tunnel_disconnected)
        return if (namedTunnelConnected()) tr(R.string.tunnel_connected) else tr(R.string.tunnel_connecting)
    }

    // why the shared tunnel does not connect, read from the cloudflared log
    private fun namedTunnelError(): String? {
        if (Settings.tunnelToken(ctx) == null) return null
        // Once connected, older error lines in the log are no longer reported.
        if (!state.value.running || namedTunnelConnected()) return null
        val lines = engine.logText(NAMED_TUNNEL)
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


    /** Remove one catalogue database from the server, whatever else it holds. */
    private fun destroyDatabase(db: Database) {
        if (!DB_NAME.matches(db.name) || db.name in SYSTEM_DBS) {
            error(tr(R.string.err_invalid_name))
        }
        // A site pointing at a torn out database is left pointing at nothing; clean it
        // up here so the panel never carries a stale reference.
        val cleared = store.sites().map { site ->
            if (site.dbName == db.name && site.dbEngine == db.engine) {
                site.copy(dbName = null)
            } else site
        }
        store.saveSites(cleared)

        sql(
            "DROP DATABASE IF EXISTS `${db.name}`;\n" +
                "DROP USER IF EXISTS '${db.name}'@'localhost';\n" +
                "DROP USER IF EXISTS '${db.name}'@'127.0.0.1';",
        )
        store.saveDbPasswords(store.dbPasswords() - db.name)
    }

    /** The MariaDB client binary plus its generated credential file. */
    private fun client(): String = "mariadb --defaults-file='${clientConfig()}'"

    /** Databases on the server, without the system ones. */
    private fun listDatabases(): List<String> =
        check(engine.exec("${client()} -N -B -e 'SHOW DATABASES'", timeoutSec = 30))
            .lines().map(String::trim).filter { it.isNotEmpty() && it !in SYSTEM_DBS }

    private fun sql(statements: String) {
        // Piped in on stdin so neither a password with quotes in it nor a long
        // statement ever has to survive being typed into a shell line.
        guest("${client()} <<'SQL'\n$statements\nSQL", 60)
    }

    /** Download WordPress, unpack it into the site folder and point it at the engine. */
    fun installWordPress(name: String): Job = job(tr(R.string.job_installing_wp)) { wordPressInto(name) }

    /** Take WordPress back out of a site folder, leaving the starter files in its place. */
    fun uninstallWordPress(name: String): Job = job(tr(R.string.job_uninstalling_wp)) {
        if (!state.value.running) error(tr(R.string.err_start_server_first))
        val site = store.sites().find { it.name == name } ?: error(tr(R.string.err_site_missing))
        val dir = siteDir(site)
        if (!File(dir, "wp-config.php").isFile) error(tr(R.string.err_wp_not_installed))

        // Take a backup first.
        makeBackup(site)

        step(tr(R.string.step_wp_removing_files))
        dir.listFiles()?.forEach { check(engine.deleteTree(it)) }
        starterFiles(site).forEach { (file, body) -> File(dir, file).writeText(body) }

        // The site's own MariaDB database goes with it, if it still exists.
        val db = site.dbName
            ?.takeIf { site.dbEngine == DbEngine.MARIADB && it.matches(DB_NAME) && it in listDatabases() }
        if (db != null) {
            step(tr(R.string.step_wp_removing_db, db))
            destroyDatabase(Database(name = db, password = null))
        }

        // The database record has to go with them, so the next installation does not
        // look for the deleted database.
        store.saveSites(
            store.sites().map { s ->
                if (s.name == name) s.copy(dbName = null) else s
            },
        )
        // Drop the site's cache entries.
        if (site.cached) engine.deleteTree(File(Configs.cacheDir(engine, site)))
        writeConfigs()
        applyWeb()
        step(tr(R.string.step_wp_uninstalled, name))
    }

    private fun wordPressInto(name: String) {
        if (!state.value.running) error(tr(R.string.err_start_server_first))
        val site = store.sites().find { it.name == name } ?: error(tr(R.string.err_site_missing))
        if (!site.php) error(tr(R.string.err_wp_needs_php))
        val dir = siteDir(site)

        // The starter index page, removed once WordPress is copied in.
        val placeholder = defaultIndex(site).first
        if (!untouched(site)) error(tr(R.string.err_wp_folder_not_empty))

        // The password of the database this site records, if that database still exists.
        val existing = listDatabases()
        val recorded = site.dbName
            ?.takeIf { it in existing && it.matches(DB_NAME) }
            ?.let { store.dbPasswords()[it] }

        // A recorded database is reused only when it has no tables yet.
        val reusing = recorded != null && run {
            val tables = check(engine.exec(
                "${client()} -N -B -e \"SELECT COUNT(*) FROM information_schema.tables " +
                    "WHERE table_schema = '${site.dbName}'\"",
                timeoutSec = 30,
            )).trim()
            tables == "0"
        }
        val (db, password) = if (reusing) {
            val db = site.dbName!!
            step(tr(R.string.step_wp_using_db, db))
            db to recorded!!
        } else {
            // A fresh database named after the site id, with a numeric suffix when the
            // name is already taken.
            val base = ("wp_" + site.id.replace('-', '_')).take(28)
            val db = generateSequence(0) { it + 1 }
                .map { if (it == 0) base else "${base}_$it" }
                .first { it !in existing }
            val created = newDatabase(db)
            step(tr(R.string.step_wp_created_db, db))
            db to created
        }

        val archive = File(engine.tmp, "wordpress.tar.gz")
        val unpacked = File(engine.tmp, "wordpress-unpack")
        try {
            step(tr(R.string.step_wp_downloading))
            download("https://wordpress.org/latest.tar.gz", archive)
            // Served next to the tarball, so this catches truncated or damaged downloads.
            val expected = URL("https://wordpress.org/latest.tar.gz.sha1").readBytes()
                .toString(Charsets.UTF_8).trim()
            if (sha1(archive) != expected) error(tr(R.string.err_wp_checksum))

            // Unpack the archive with tar.
            step(tr(R.string.step_wp_copying))
            engine.deleteTree(unpacked)
            unpacked.mkdirs()
            guest("/system/bin/tar xzf '${archive.path}' -C '${unpacked.path}'", timeoutSec = 600)

            File(dir, placeholder).delete()
            // `wordpress/.` so the folder is merged, not nested.
            guest(
                "/system/bin/cp -r '${unpacked.path}/wordpress/.' '${dir.path}/'",
                timeoutSec = 1_800,
            )

            File(dir, "wp-config.php").writeText(
                Configs.wpConfig(db, password) { Settings.randomPassword(64) },
            )
            // LiteSpeed sites get the cache plugin.
            if (site.server == ServerType.LITESPEED) liteSpeedCachePlugin(dir)
            // Record the installation and its database on the site.
            store.saveSites(
                store.sites().map { s ->
                    if (s.name == name) s.copy(dbName = db, dbEngine = DbEngine.MARIADB) else s
                },
            )
            writeConfigs()
            applyWeb()
        } catch (e: Exception) {
            // Only a database this call just created is dropped again.
            if (!reusing) runCatching { destroyDatabase(Database(db, null)) }
            throw e
        } finally {
            archive.delete()
            engine.deleteTree(unpacked)
        }
        step(tr(R.string.step_wp_done, name))
    }


    /** Tick por minuto alineado al reloj: dispara los trabajos cuyo horario casa. */
    internal suspend fun cronLoop() {
        // Alinea el primer disparo al segundo 0 del siguiente minuto.
        delay(60_000 - System.currentTimeMillis() % 60_000 + 250)
        while (true) {
            if (state.value.running) {
                val now = LocalDateTime.now()
                // Backup diario fijo a las 03:30, si el autobackup sigue encendido.
                if (now.hour == 3 && now.minute == 30 && Settings.autoBackup(ctx)) {
                    backup(null)
                }
                // Each matching job is launched on its own, so a slow job never holds back the
                // next tick or the other jobs.
                store.cronJobs()
                    .filter { it.enabled && CronSchedule.matches(it.schedule, now) }
                    .forEach { job -> scope.launch { runCron(job, now) } }
            }
            // The delay is recomputed on every pass so lateness never adds up. The extra 250 ms
            // lands just after the minute changes, so now() reads the new minute. Example: at 12.3
            // s into a minute it waits 47 700 + 250 ms.
            delay(60_000 - System.currentTimeMillis() % 60_000 + 250)
        }
    }

    private fun cronLog(): File = File(engine.logs, "cron.log")

    /** Ejecuta un trabajo desde la carpeta de sitios, con PHP, y anota su salida en cron.log. */
    internal fun runCron(job: CronJob, at: LocalDateTime) {
        if (!cronRunning.add(job.id)) return // aún corre la tanda anterior: no duplica
        try {
            val result = engine.exec(
                "cd '${engine.internalSites}' && ( ${job.command} )",
                timeoutSec = 1800,
                tools = true,
            )
            // With seconds and nanos at zero, LocalDateTime.toString() prints only up to the
            // minutes. Swapping 'T' for a space leaves "date HH:mm".
            val stamp = at.withSecond(0).withNano(0).toString().replace('T', ' ')
            val verdict = buildString {
                append("[$stamp] ${job.command}\n")
                append(result.output.trimEnd().ifEmpty { tr(R.string.cron_log_no_output) })
                if (!result.ok) append('\n').append(tr(R.string.cron_log_exit, result.code))
                append('\n')
            }
            // The lock keeps concurrent jobs from interleaving the trim and the append.
            synchronized(cronRunning) {
                val log = cronLog()
                // Sizes are in bytes but the cut is in characters. Cutting to half the limit means
                // the trim runs only now and then, not on every write.
                if (log.length() > 256 * 1024) { // se queda con la cola reciente
                    log.writeText(log.readText().takeLast(128 * 1024))
                }
                log.appendText(verdict)
            }
        } finally {
            cronRunning.remove(job.id)
        }
    }

    /**
     * Plugin caché LiteSpeed: descarga el oficial, lo instala en el sitio y deja un
     * mu-plugin que lo activa la primera vez que se entra al escritorio.
     * Best‑effort: si algo falla, se avisa y se sigue.
     */
    private fun liteSpeedCachePlugin(site: File) {
        val zip = File(engine.tmp, "litespeed-cache.zip")
        try {
            step(tr(R.string.step_wp_lscache))
            download("https://downloads.wordpress.org/plugin/litespeed-cache.latest-stable.zip", zip)
            var plugins = File(site, "wp-content/plugins")
            // canonicalFile resolves "..", so the prefix check compares real paths.
            val base = plugins.canonicalFile
            ZipInputStream(zip.inputStream().buffered()).use { zin ->
                var entry = zin.nextEntry
                while (entry != null) {
                    // Cada entrada debe quedarse bajo plugins/ (zip slip imposible).
                    val target = File(base, entry.name).canonicalFile
                    // Adding "/" keeps a sibling folder such as "pluginsX" from passing, and skips
                    // entries that resolve to the base itself. Entries that fail the check are
                    // dropped without a warning.
                    if (target.path.startsWith(base.path + "/")) {
                        if (entry.isDirectory) target.mkdirs()
                        else {
                            target.parentFile?.mkdirs()
                            target.outputStream().use { zin.copyTo(it) }
                        }
                    }
                    entry = zin.nextEntry
                }
            }
            // The variable is reused, so from here on it points at mu-plugins.
            plugins = File(site, "wp-content/mu-plugins").apply { mkdirs() }
            File(plugins, "panelhost-litespeed-cache.php").writeText(Configs.LSCACHE_ACTIVATOR)
        } catch (e: Exception) {
            warn(tr(R.string.warn_lscache, e.message ?: e.javaClass.simpleName))
        } finally {
            // The temporary zip is removed whether the install worked or failed.
            zip.delete()
        }
    }

    private fun download(url: String, dest: File) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 60_000
        conn.instanceFollowRedirects = true
        try {
            // Only an exact 200 is accepted. Any other status fails through error().
            if (conn.responseCode != 200) error(tr(R.string.err_wp_http, conn.responseCode))
            conn.inputStream.use { input -> dest.outputStream().use { input.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
    }

    private fun sha1(file: File): String {
        val md = MessageDigest.getInstance("SHA-1")
        file.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // This gives 40 lowercase hex characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Devuelve el error de un trabajo cron, o null si es válido. */
    fun validateCron(schedule: String, command: String): String? {
        if (!CronSchedule.valid(schedule)) return tr(R.string.err_cron_schedule)
        if (command.isBlank()) return tr(R.string.err_cron_command)
        // Una sola línea y como mucho 500 caracteres.
        if ('\n' !in command && command.length <= 500) return null
        return tr(R.string.err_cron_command_long)
    }

    fun addCron(schedule: String, command: String): Job = job(tr(R.string.job_saving_job)) {
        validateCron(schedule, command)?.let { error(it) }
        store.saveCronJobs(
            store.cronJobs() + CronJob(UUID.randomUUID().toString(), schedule.trim(), command.trim(), true)
        )
    }

    fun setCronEnabled(id: String, enabled: Boolean): Job = job(tr(R.string.job_saving_job)) {
        // An unknown id leaves the list unchanged, but it is still saved.
        store.saveCronJobs(store.cronJobs().map { if (it.id == id) it.copy(enabled = enabled) else it })
    }

    fun removeCron(id: String): Job = job(tr(R.string.job_deleting_job)) {
        store.saveCronJobs(store.cronJobs().filter { it.id != id })
    }

    internal fun refresh() {
        // The running flag is read once, so the whole refresh works from one snapshot.
        val running = state.value.running
        if (running) runCatching { countTraffic() }
        val dbPass = store.dbPasswords()
        val sites = store.sites().sortedBy { it.name }
        val dbs = if (running && engine.alive("mariadb"))
            // A failed listing keeps the previous databases rather than blanking the list.
            runCatching { listDatabases().map { Database(it, dbPass[it]) } }
                .getOrDefault(state.value.databases)
        else emptyList()
        val siteHosts = if (running) siteDomains(sites) else emptyMap()
        // Persist the set of domain-routed sites and reapply tunnels when it changes.
        if (running && siteHosts.keys != domainSites && namedTunnelConfigKnown()) {
            // domainSites changes before the job starts, so the job's own closing refresh sees no
            // difference and does not queue applyTunnels again.
            domainSites = siteHosts.keys
            domainSitesLoaded = true
            Settings.setDomainSites(ctx, siteHosts.keys)
            // Tunnels are reapplied only when at least one site uses one.
            if (sites.any { it.tunnel }) job(tr(R.string.job_applying)) { applyTunnels() }
        }
        val health = if (!running) emptyMap() else buildMap {
            (listOf("mariadb", "php", "nginx", "apache", "litespeed", "mail") +
                if (Settings.tunnelToken(ctx) != null) listOf("cloudflared") else emptyList()).forEach { service ->
                put(service, engine.alive(service))
            }
            put("sftp", fileServers.sftpRunning)
        }
        // update may run this lambda more than once if another writer wins the compare-and-set, so
        // every engine, settings and store call inside can repeat.
        state.update {
            it.copy(
                installed = engine.installed(),
                services = health,
                available = available(),
                sites = sites,
                databases = dbs,
                // Sites whose WordPress install exists on disk.
                wordpress = sites.filter { File(siteDir(it), "wp-config.php").exists() }
                    .map { it.name }.toSet(),
                cron = store.cronJobs(),
                cronLog = cronLog().takeIf { it.isFile }?.readLines()?.takeLast(20)?.joinToString("\n").orEmpty(),
                tunnels = if (!running) emptyMap() else buildMap {
                    siteHosts.forEach { (site, urls) -> put(site, urls.first()) }
                    // Quick-tunnel URLs are scraped only for tunnel sites with no domain. Domain
                    // sites already took their first URL above.
                    sites.filter { it.tunnel && it.name !in siteHosts }.forEach { site ->
                        val service = tunnelService(site.name)
                        // The last match is used, so the newest URL in the log wins.
                        if (engine.alive(service)) TUNNEL_URL.findAll(engine.logText(service))
                            .lastOrNull()?.let { put(site.name, it.value) }
                    }
                },
                domains = siteHosts,
                tunnelAvailable = engine.hasBinary("cloudflared"),
                namedTunnel = namedTunnelStatus(),
                namedTunnelError = namedTunnelError(),
                namedTunnelId = Settings.tunnelToken(ctx)?.let(::tunnelIdOf),
                cloudflareLoggedIn = cloudflareCert().isFile,
                cloudflareLoginUrl = if (!engine.alive("cloudflared-login") || cloudflareCert().isFile) null
                else LOGIN_URL.find(engine.logText("cloudflared-login"))?.value,
                dbAdmin = Settings.dbAdmin(ctx),
                dbAdminServer = dbAdminServer(sites)?.let { s -> if (s == ServerType.LITESPEED) "OpenLiteSpeed" else s.label },
                usage = if (running) runCatching { sampler.sample() }.getOrNull() else null,
                bandwidthMbps = Settings.bandwidthMbps(ctx),
                quotaReached = quotaSites,
                backups = runCatching { backupStore.list() }.getOrDefault(emptyList()),
                traffic = traffic.summary(),
                backupTargets = backupStore.targets().map { it.first to it.second.path },
                autoBackup = Settings.autoBackup(ctx),
                backupPlace = Settings.backupPlace(ctx),
                mail = Settings.mail(ctx),
                mailboxes = mailboxes,
                mailInstalled = Mail.installed(engine),
                addons = addonInfos(sites),
                apps = if (!running) emptyMap() else sites
                    .filter { it.server.app }
                    .associate { site -> site.name to engine.alive(appService(site.name)) },
            )
        }
    }

    /**
     * Only the newest 60 lines are kept.
     */
    internal fun step(line: String) = state.update { it.copy(log = (it.log + line).takeLast(60)) }

    /**
     * listOfNotNull drops a null previous error, so the first message has no leading newline.
     */
    internal fun warn(message: String) =
        state.update { it.copy(error = listOfNotNull(it.error, message).joinToString("\n")) }

    private fun check(res: NativeEngine.Result): String {
        if (!res.ok) {
            // An error keeps the last 4 lines of trimmed output. If the output is blank, it falls
            // back to the exit code.
            val tail = res.output.trim().lines().takeLast(4).joinToString("\n").ifBlank { tr(R.string.exit_code, res.code) }
            throw IllegalStateException(tail)
        }
        return res.output
    }

    /** Runs [cmd] in the guest, feeding output lines to the log; throws if the command fails. */
    private fun guest(cmd: String, timeoutSec: Long): String =
        check(engine.exec(cmd, timeoutSec, ::step))

    private fun job(label: String, block: () -> Unit): Job = scope.launch {
        step(label)
        // runJob runs one job at a time, warns on failure and refreshes even after one, so state
        // shows whatever the block did change.
        runJob(label, block)
    }

    // Gibibytes to bytes.
    private fun quotaBytes(gb: Int): Long = gb * 1073741824L


    // ---- State -----------------------------------------------------------

    data class AddonInfo(
        val name: String,
        val label: String,
        val version: String,
        val file: String,
        val size: Long,
        val installed: String?,
        val fileFound: Boolean,
        val inUse: Boolean,
    )

    /**
     * Every field has a default, so State() is a valid starting state: not installed, not running,
     * with no busy task and no error.
     */
    data class State(
        val installed: Boolean = false,
        val running: Boolean = false,
        val busy: String? = null,
        val error: String? = null,
        val log: List<String> = emptyList(),
        val services: Map<String, Boolean> = emptyMap(),
        val available: Set<ServerType> = emptySet(),
        val sites: List<Site> = emptyList(),
        val databases: List<Database> = emptyList(),
        val wordpress: Set<String> = emptySet(),
        val cron: List<CronJob> = emptyList(),
        val cronLog: String = "",
        val tunnels: Map<String, String> = emptyMap(),
        val domains: Map<String, List<String>> = emptyMap(),
        val tunnelAvailable: Boolean = false,
        val namedTunnel: String? = null,
        val namedTunnelError: String? = null,
        val namedTunnelId: String? = null,
        val cloudflareLoggedIn: Boolean = false,
        val cloudflareLoginUrl: String? = null,
        val dbAdmin: Boolean = false,
        val dbAdminServer: String? = null,
        val usage: Usage? = null,
        val bandwidthMbps: Int = 0,
        val quotaReached: Set<String> = emptySet(),
        val backups: List<Backup> = emptyList(),
        val traffic: TrafficSummary = TrafficSummary(),
        val backupTargets: List<Pair<String, String>> = emptyList(),
        val autoBackup: Boolean = false,
        val backupPlace: String = "both",
        val mail: MailConfig = MailConfig(),
        val mailboxes: List<Mailbox> = emptyList(),
        val mailInstalled: Boolean = false,
        val addons: List<AddonInfo> = emptyList(),
        val apps: Map<String, Boolean> = emptyMap(),
    )
}
