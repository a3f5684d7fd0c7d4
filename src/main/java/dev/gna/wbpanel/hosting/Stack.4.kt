package dev.gna.wbpanel.hosting

import android.content.Context
import android.system.Os
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.engine.NativeEngine
import dev.gna.wbpanel.tr
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object Stack {

    private lateinit var ctx: Context
    private lateinit var engine: NativeEngine
    @Volatile
    private var mailApplied: String? = null
    private lateinit var store: Store

    /** Levanta lo que está desplegado. Devuelve qué levantó.
     *  Must be called OFF the main thread.
     *  [check]=falso omite la espera de arranque. */
    private fun applyWeb(includeMail: Boolean, check: Boolean): List<String> {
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
}
