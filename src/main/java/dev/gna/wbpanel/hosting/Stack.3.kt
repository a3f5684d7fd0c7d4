package dev.gna.wbpanel.hosting

import android.content.Context
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.Texts
import dev.gna.wbpanel.engine.NativeEngine
import dev.gna.wbpanel.tr
import java.io.File
import kotlinx.coroutines.Job

object Stack {
    private const val DBADMIN_VERSION = "5.2.3-1"

    private lateinit var ctx: Context
    private lateinit var engine: NativeEngine
    private lateinit var store: Store

    // Host part accepted in the generated login links.
    private val HOST = Regex("[A-Za-z0-9.:\\[\\]-]{1,255}")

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
        return "http://$host:8101/panelhost-login.php?t=${loginToken(fields)}"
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
        if (version.takeIf { it.isFile }?.readText() != DBADMIN_VERSION) {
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
            version.writeText(DBADMIN_VERSION)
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
        if (enabled && store.sites().any { it.port == 8101 }) {
            error(tr(R.string.err_dbadmin_port, 8101))
        }
        Settings.setDbAdmin(ctx, enabled)
        reconfigure()
    }

}
