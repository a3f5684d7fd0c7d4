package dev.gna.wbpanel.hosting

import android.content.Context
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.tr
import dev.gna.wbpanel.engine.NativeEngine
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object Stack {

    private lateinit var backupStore: BackupStore
    private lateinit var ctx: Context
    private lateinit var engine: NativeEngine
    private lateinit var store: Store
    private val state = MutableStateFlow(State())

    private val DB_NAME = Regex("[a-z][a-z0-9_]{0,31}")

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

}
