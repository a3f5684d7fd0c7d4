package dev.gna.wbpanel.hosting

import android.app.ActivityManager
import android.content.Context
import android.net.TrafficStats
import android.os.Process
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import java.io.File

/**
 * Sondea consumo de CPU/RAM. El panel y sus .so viven en su propio UID, así
 * que se lee por /proc recorriendo SOLO procesos propios y clasificando cada
 * uno por el ejecutable real (/proc/pid/exe), con prefijo libbin_/.so
 * recortado. Si Android oculta procesos a una app concreta, simplemente no se
 * ven (las barras muestran lo que es visible).
 */
class UsageSampler(private val ctx: Context) {

    private val ticksPerSecond: Float =
        Os.sysconf(OsConstants._SC_CLK_TCK).toFloat()
    private val pageSize: Long = Os.sysconf(OsConstants._SC_PAGESIZE)
    private val cores = Runtime.getRuntime().availableProcessors()
    private val myPid = Process.myPid()
    private val myUid = Process.myUid()

    private var lastTicks: Map<Int, Long>? = null
    private var lastTime = 0L
    private var lastRx = 0L
    private var lastTx = 0L

    /** Reinicia la línea base del CPU. */
    @Synchronized fun reset() { lastTicks = null }

    @Synchronized
    fun sample(): Usage {
        val ticks = HashMap<Int, Long>()
        val ram = HashMap<String, Long>()
        File("/proc").list()
            ?.mapNotNull { it.toIntOrNull() }
            ?.forEach { pid ->
                val uid = runCatching { Os.stat("/proc/$pid").st_uid }.getOrNull()
                // A failed stat, such as for a process that already exited, gives null, never
                // matches myUid, and is skipped.
                if (uid != myUid) return@forEach
                // /proc/pid/stat: "pid (comm con espacios) S ppid …"; los
                // campos se cuentan tras el ÚLTIMO paréntesis de cierre.
                val stat = runCatching { File("/proc/$pid/stat").readText() }
                    .getOrNull() ?: return@forEach
                // After the last ')', index 0 is the state field, so f[11] and f[12] are utime and
                // stime, and f[21] is rss in pages.
                val f = stat.substringAfterLast(')').trim().split(' ')
                if (f.size < 22) return@forEach
                ticks[pid] = f[11].toLong() + f[12].toLong() // utime+stime
                // Several processes of one service add up under one key; unmapped executables pool
                // into "other".
                ram.merge(serviceOf(pid), f[21].toLong() * pageSize) { a, b -> a + b } // rss
            }

        val now = SystemClock.elapsedRealtime()
        val cpu = lastTicks?.let { prev ->
            val dt = (now - lastTime) / 1000f
            if (dt <= 0f) null
            else {
                // A pid absent from the previous sample counts its whole lifetime of ticks; a
                // recycled pid with fewer ticks is clamped to 0.
                val d = ticks.entries.sumOf {
                    (it.value - (prev[it.key] ?: 0L)).coerceAtLeast(0L)
                }
                (d / ticksPerSecond / dt / cores * 100f).coerceIn(0f, 100f)
            }
        }
        val rx = TrafficStats.getUidRxBytes(myUid)
        val tx = TrafficStats.getUidTxBytes(myUid)
        val secs = (now - lastTime) / 1000.0
        // A negative counter means no stats for the UID. lastTicks also gates these rates, so
        // after reset() the next rates are null too.
        val rxPerSecond = if (lastTicks != null && secs > 0 && rx >= 0)
            ((rx - lastRx) / secs).toLong().coerceAtLeast(0L) else null
        val txPerSecond = if (lastTicks != null && secs > 0 && tx >= 0)
            ((tx - lastTx) / secs).toLong().coerceAtLeast(0L) else null
        lastRx = rx
        lastTx = tx
        lastTicks = ticks
        lastTime = now

        val mi = ActivityManager.MemoryInfo()
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .getMemoryInfo(mi)
        val serverRam = ram.values.sum()
        return Usage(cpu, serverRam, mi.totalMem, mi.availMem, ram, rxPerSecond, txPerSecond)
    }

    private fun serviceOf(pid: Int): String {
        if (pid == myPid) return "panel"
        // An unreadable link leaves the name empty, which maps to "other".
        val exe = runCatching { Os.readlink("/proc/$pid/exe") }.getOrNull().orEmpty()
        val name = exe.substringAfterLast('/').removePrefix("libbin_").removeSuffix(".so")
        return SERVICE_OF[name] ?: "other"
    }

    companion object {
        private val SERVICE_OF = mapOf(
            "mariadbd" to "mariadb",
            "php-fpm" to "php",
            "nginx" to "nginx",
            "httpd" to "apache",
            "cloudflared" to "cloudflared",
            "node" to "node",
            "python3.14" to "python",
            "ld-glibc" to "litespeed",
        )
    }
}
