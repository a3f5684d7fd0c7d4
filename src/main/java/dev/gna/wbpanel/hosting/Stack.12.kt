package dev.gna.wbpanel.hosting

import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.engine.NativeEngine
import dev.gna.wbpanel.tr
import java.io.File
import java.net.URL
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

object Stack {

    private val state = MutableStateFlow(State())

    private lateinit var engine: NativeEngine
    private lateinit var store: Store

    /** Databases that belong to the server itself and are never touched. */
    private val SYSTEM_DBS = setOf("information_schema", "mysql", "performance_schema", "sys", "test")

    /** Names the panel accepts for databases it manages. */
    private val DB_NAME = Regex("[a-z][a-z0-9_]{0,31}")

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
                if (s.name == name) s.copy(dbName = null, protectCore = false) else s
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
                    if (s.name == name) s.copy(
                        wordpressInstalled = true, dbName = db, dbEngine = DbEngine.MARIADB,
                        protectCore = s.server == ServerType.NGINX,
                    ) else s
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

}
