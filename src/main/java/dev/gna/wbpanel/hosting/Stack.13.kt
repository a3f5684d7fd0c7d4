package dev.gna.wbpanel.hosting

import android.content.Context
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.engine.NativeEngine
import dev.gna.wbpanel.tr
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.LocalDateTime
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object Stack {
    private lateinit var ctx: Context
    private lateinit var engine: NativeEngine
    private lateinit var store: Store

    private val state = MutableStateFlow(State())

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Tick por minuto alineado al reloj: dispara los trabajos cuyo horario casa. */
    private suspend fun cronLoop() {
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

    /** Ids de los trabajos en curso; también sirve de cerrojo para escribir cron.log. */
    private val cronRunning = mutableSetOf<String>()

    private fun cronLog(): File = File(engine.logs, "cron.log")

    /** Ejecuta un trabajo desde la carpeta de sitios, con PHP, y anota su salida en cron.log. */
    private fun runCron(job: CronJob, at: LocalDateTime) {
        if (!cronRunning.add(job.id)) return // aún corre la tanda anterior: no duplica
        try {
            val result = engine.exec(
                "cd '${engine.internalSites}' && ( ${job.command} )",
                timeoutSec = 1800,
                withPhp = true,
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
            File(plugins, "panelhost-litespeed-cache.php").writeText(
                """
                <?php
                // PanelHost: activa el plugin LiteSpeed Cache la primera vez que se entra al escritorio.
                add_action( 'admin_init', function () {
                	if ( get_option( 'panelhost_lscache_done' ) ) {
                		return;
                	}
                	update_option( 'panelhost_lscache_done', 1 );
                	if ( ! function_exists( 'activate_plugin' ) ) {
                		require_once ABSPATH . 'wp-admin/includes/plugin.php';
                	}
                	if ( file_exists( WP_PLUGIN_DIR . '/litespeed-cache/litespeed-cache.php' ) ) {
                		activate_plugin( 'litespeed-cache/litespeed-cache.php' );
                	}
                } );
                """.trimIndent() + "\n"
            )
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
}
