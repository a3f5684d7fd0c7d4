/*
 * Persists the panel's sites, per-engine database passwords and user cron jobs as JSON arrays in
 * files under the app's files directory. Every loader goes through read, and every saver goes
 * through write. Each save replaces the whole file with the list it is given. Loaders fill absent
 * fields with defaults, so older files still load.
 */
package dev.gna.wbpanel.hosting

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Persona gli elementi del pannello in JSON dentro i filesDir dell'app. */
class Store(ctx: Context) {
    private val sitesFile = File(ctx.filesDir, "sites.json")
    /**
     * Only MARIADB has a file, so getValue throws NoSuchElementException for any other engine
     * passed to dbPasswords or saveDbPasswords.
     */
    private val dbFiles = mapOf(
        DbEngine.MARIADB to File(ctx.filesDir, "databases.json"),
    )

    /**
     * Unknown or missing server and dbEngine names fall back to NGINX and MARIADB. Optional
     * strings stored as "" come back as null, so "repo": "" gives repo = null. Name and port are
     * required, and getString or getInt throws JSONException when either is absent.
     */
    fun sites(): List<Site> = read(sitesFile).map { o ->
        Site(
            name = o.getString("name"),
            port = o.getInt("port"),
            server = runCatching { ServerType.valueOf(o.getString("server")) }
                .getOrDefault(ServerType.NGINX),
            php = o.optBoolean("php", true),
            ftp = o.optBoolean("ftp", false),
            ftpPassword = o.optString("ftpPassword").ifEmpty { null },
            internal = o.optBoolean("internal", false),
            dbName = o.optString("dbName").ifEmpty { null },
            dbEngine = runCatching { DbEngine.valueOf(o.getString("dbEngine")) }
                .getOrDefault(DbEngine.MARIADB),
            tunnel = o.optBoolean("tunnel", false),
            command = o.optString("command").ifEmpty { null },
            repo = o.optString("repo").ifEmpty { null },
            branch = o.optString("branch").ifEmpty { null },
            cache = o.optBoolean("cache", false),
            folder = o.optString("folder").ifEmpty { null },
            adminLocal = o.optBoolean("adminLocal", false),
            quotaGb = o.optInt("quotaGb", 0),
            stopped = o.optBoolean("stopped", false),
        )
    }

    /**
     * Nulls are written as empty strings, which sites() maps back to null.
     */
    fun saveSites(sites: List<Site>) = write(
        sitesFile,
        sites.map { s ->
            JSONObject().put("name", s.name).put("port", s.port)
                .put("server", s.server.name).put("php", s.php)
                .put("ftp", s.ftp).put("ftpPassword", s.ftpPassword ?: "")
                .put("internal", s.internal).put("dbName", s.dbName ?: "")
                .put("dbEngine", s.dbEngine.name).put("tunnel", s.tunnel)
                .put("command", s.command ?: "")
                .put("repo", s.repo ?: "").put("branch", s.branch ?: "")
                .put("cache", s.cache).put("folder", s.folder ?: "")
                .put("adminLocal", s.adminLocal).put("quotaGb", s.quotaGb)
                .put("stopped", s.stopped)
        },
    )

    /**
     * Writes folderName under "folder" and omits most fields, so it is not the shape that
     * saveSites stores.
     */
    fun siteJson(s: Site): JSONObject = JSONObject().put("name", s.name).put("port", s.port)
        .put("server", s.server.name).put("php", s.php).put("folder", s.folderName)
        .put("dbName", s.dbName ?: "").put("repo", s.repo ?: "").put("command", s.command ?: "")

    /** password per nome db del motore richiesto (default MariaDB). */
    fun dbPasswords(engine: DbEngine = DbEngine.MARIADB): Map<String, String> =
        read(dbFiles.getValue(engine)).associate { it.getString("name") to it.getString("password") }

    /**
     * Map keys are unique, so each name is stored once.
     */
    fun saveDbPasswords(passwords: Map<String, String>, engine: DbEngine = DbEngine.MARIADB) =
        write(
            dbFiles.getValue(engine),
            passwords.map { (n, p) -> JSONObject().put("name", n).put("password", p) },
        )

    // --- cron utente ---
    private val cronFile = File(ctx.filesDir, "cron.json")

    fun cronJobs(): List<CronJob> = read(cronFile).map { o ->
        CronJob(o.getString("id"), o.getString("schedule"), o.getString("command"),
            o.optBoolean("enabled", true))
    }

    fun saveCronJobs(jobs: List<CronJob>) = write(cronFile, jobs.map { c ->
        JSONObject().put("id", c.id).put("schedule", c.schedule)
            .put("command", c.command).put("enabled", c.enabled)
    })

    private fun read(f: File): List<JSONObject> {
        if (!f.isFile) return emptyList()
        // A missing file or any parse failure yields an empty list rather than an exception.
        val arr = runCatching { JSONArray(f.readText()) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /**
     * toString(2) indents the array by two spaces, and writeText overwrites the existing file.
     */
    private fun write(f: File, items: List<JSONObject>) =
        f.writeText(JSONArray(items).toString(2))
}
