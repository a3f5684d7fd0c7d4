package dev.gna.wbpanel.engine

import android.content.Context
import android.os.Environment
import android.system.ErrnoException
import android.system.Os
import dev.gna.wbpanel.R
import dev.gna.wbpanel.tr
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class NativeEngine(private val ctx: Context) {

    data class Result(val code: Int, val output: String) {
        val ok get() = code == 0
    }

    // Raíz de la app (motor, datos, logs, tmp).
    val root: File = File("/data/data/${ctx.packageName}/files")
    val prefix = File(root, "usr")
    val conf = File(root, "conf")
    val run = File(root, "run")
    val logs = File(root, "logs")
    val data = File(root, "data")
    val tmp = File(root, "tmp")

    // Carpetas de sitios: externa (requiere acceso total) e interna.
    val sitesRoot: File =
        File(Environment.getExternalStorageDirectory(), SITES_DIR)
    val internalSites: File = File(root, SITES_DIR)

    private val pids = File(run, "wbpanel")
    private val marker = File(prefix, ".wbpanel-engine")
    private val addons = File(root, "addons")

    // Addons conocidos (catálogo embebido en assets/addons.json).
    data class Addon(
        val name: String,
        val version: String,
        val file: String,
        val sha256: String,
        val size: Long,
    )

    /**
     * Any read or parse error gives an empty catalog. install() then removes every installed
     * addon, because none of them is known.
     */
    val knownAddons: List<Addon> by lazy {
        runCatching {
            val json = ctx.assets.open("addons.json").bufferedReader().use { it.readText() }
            val obj = JSONObject(json)
            obj.keys().asSequence().map { k ->
                val o = obj.getJSONObject(k)
                Addon(k, o.getString("version"), o.getString("file"), o.getString("sha256"), o.getLong("size"))
            }.toList()
        }.getOrDefault(emptyList())
    }

    fun storageAccess(): Boolean = Environment.isExternalStorageManager()

    // Mueve las carpetas antiguas `sites` a `home`. Si `home` ya existe, se
    // fusiona lo que no choca; si `sites` ya es un symlink, se deja como está.
    fun migrateSiteFolders() {
        // Both bases are migrated: the internal root and the parent of sharedSites. If sharedSites
        // has no parent, the function returns before touching either one.
        val bases = listOf(root, sharedSites.parentFile ?: return)
        for (base in bases) {
            val oldDir = File(base, OLD_SITES_DIR)
            val newDir = File(base, SITES_DIR)
            if (!oldDir.isDirectory) continue
            // Os.readlink only succeeds on a symlink. After a migration, `sites` is the symlink
            // made below, so later runs skip it.
            if (runCatching { Os.readlink(oldDir.path) }.isSuccess) {
                continue // ya es un symlink
            }
            if (!newDir.exists()) {
                if (!oldDir.renameTo(newDir)) continue // no se pudo: se queda donde está
            } else {
                (oldDir.listFiles() ?: emptyArray())
                    .filterNot { File(newDir, it.name).exists() }
                    .forEach { it.renameTo(File(newDir, it.name)) }
                // delete() only removes an empty directory. It fails while any entry clashed with
                // one already in `home`, and then no symlink is made.
                if (!oldDir.delete())
                    continue // migración parcial: no poner symlink ni borrar sitios
            }
            // The compatibility symlink is created only in the internal root, so old `sites` paths
            // there still resolve to `home`.
            if (base == root) {
                runCatching { Os.symlink(newDir.path, oldDir.path) }
            }
        }
    }

    // Carpeta de sitios en el almacenamiento externo de la app (files/home),
    // o en la interna si no hay externo.
    val sharedSites: File = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, SITES_DIR)

    fun addonVersion(name: String): String? =
        File(addons, "$name.version").takeIf { it.isFile }?.readText()?.trim()

    @Synchronized
    fun installAddon(addon: Addon, archive: File): Result {
        val got = sha256(archive)
        // The hash is checked before anything on disk changes. sha256() yields lowercase hex, so
        // the catalog value must be lowercase too.
        if (got != addon.sha256) return Result(1, tr(R.string.err_addon_hash, archive.name))
        addons.mkdirs()
        // The old version is removed first, so files that the new archive lacks don't linger.
        if (addonVersion(addon.name) != null) removeAddon(addon.name) // actualización limpia
        val saved = File(addons, "${addon.name}.tar.gz")
        archive.copyTo(saved, overwrite = true)
        val r = unpackAddon(addon.name)
        // No .version file is written, so addonVersion() keeps returning null and the addon counts
        // as not installed.
        if (!r.ok) { saved.delete(); return r }
        File(addons, "${addon.name}.version").writeText(addon.version)
        return r
    }

    private fun unpackAddon(name: String): Result {
        val archive = File(addons, "$name.tar.gz")
        // Lista primero (no toca nada); la lista se guarda para desinstalar.
        val list = host("/system/bin/tar", "tzf", archive.path)
        if (!list.ok) return list
        val extract = host("/system/bin/tar", "xzf", archive.path, "-C", root.path)
        // The file list is saved only after a successful extract. removeAddon() depends on it to
        // know what to delete.
        if (extract.ok) File(addons, "$name.list").writeText(list.output)
        return extract
    }

    @Synchronized
    fun removeAddon(name: String) {
        File(addons, "$name.list").takeIf { it.isFile }?.readLines()
            .orEmpty()
            .filter { it.isNotBlank() && !it.endsWith("/") && it.startsWith("usr/") && !it.contains("..") }
            .forEach { File(root, it).delete() }
        // Servicios con datos (ols, stalwart, roundcube, apache): se borra su
        // árbol entero, no solo los ficheros del paquete.
        for (dir in listOf("ols", "stalwart", "roundcube", "libexec/apache2", "etc/apache2", "share/apache2"))
            // This reads the same .list file, so it must run before the deletions below remove it.
            if (File(addons, "$name.list").takeIf { it.isFile }?.readLines()
                    .orEmpty().any { it.startsWith("usr/$dir/") })
                deleteTree(File(prefix, dir))
        listOf("tar.gz", "list", "version").forEach { File(addons, "$name.$it").delete() }
    }

    private fun sha256(file: File): String {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two hex digits (0x0a gives "0a"), for 64 characters in total.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The marker must hold exactly ENGINE_VERSION after trimming. Any other content counts as not
     * installed.
     */
    fun installed(): Boolean = marker.isFile && marker.readText().trim() == ENGINE_VERSION

    // Motor instalado por otra versión del panel.
    fun outdated(): Boolean = marker.isFile && !installed()

    // Instala el motor si hace falta. Siempre deja prepare() hecho.
    @Synchronized
    fun install(): Result {
        if (!installed()) {
            // Motor viejo fuera antes de extraer el nuevo del APK.
            host("/system/bin/rm", "-rf", prefix.path)
            val tarball = File(ctx.cacheDir, "usr.tar")
            ctx.assets.open("usr.tar").use { input ->
                tarball.outputStream().use { input.copyTo(it) }
            }
            val r = host("/system/bin/tar", "xf", tarball.path, "-C", root.path)
            tarball.delete()
            if (!r.ok) {
                // Restos a medio extraer del motor nuevo: fuera.
                host("/system/bin/rm", "-rf", prefix.path)
                return r
            }
            // The marker is written only after a full extract. An interrupted install is retried
            // on the next call.
            marker.writeText(ENGINE_VERSION)
            // Los addons instalados se vuelven a extraer de sus archivos guardados;
            // los desconocidos o de otra versión se quitan.
            (addons.list() ?: emptyArray()).filter { it.endsWith(".version") }
                .map { it.removeSuffix(".version") }
                .forEach { name ->
                    val a = knownAddons.firstOrNull { it.name == name }
                    // The addon is unpacked only when it is in the catalog at the same version.
                    // Otherwise the && short-circuits and it is removed.
                    val ok = a != null && a.version == addonVersion(name) && unpackAddon(name).ok
                    if (!ok) removeAddon(name)
                }
        }
        // prepare() runs even when the engine is current, because nativeLibraryDir can change
        // between app updates.
        prepare()
        return Result(0, "instalado")
    }

    @Throws(ErrnoException::class)
    fun prepare() {
        listOf(conf, run, pids, logs, data, tmp, internalSites,
            File(prefix, "tmp")).forEach { it.mkdirs() }

        // Cada binario llega como libbin_<nombre>.so; exponerlo en $PREFIX/bin
        // con su nombre real. Re-linkea si lib/ cambió de sitio.
        val bin = File(prefix, "bin").apply { mkdirs() }
        val nativeDir = File(ctx.applicationInfo.nativeLibraryDir)
        nativeDir.listFiles().orEmpty()
            .filter { it.name.startsWith("libbin_") }
            .forEach { lib ->
                val name = lib.name.removePrefix("libbin_").removeSuffix(".so")
                val link = File(bin, name)
                // readlink fails on a missing path or a non-link, which gives null and forces the
                // link to be recreated.
                val current = runCatching { Os.readlink(link.path) }.getOrNull()
                if (current != lib.path) {
                    // Os.symlink fails if the path exists, so the old entry must go first.
                    link.delete() // link colgado de lib/ vieja
                    Os.symlink(lib.path, link.path)
                }
            }

        // Enlaces a programas del sistema, sin copia.
        for ((name, target) in SYSTEM_LINKS) {
            val link = File(bin, name)
            if (runCatching { Os.readlink(link.path) }.getOrNull() != target) {
                link.delete()
                Os.symlink(target, link.path)
            }
        }
    }

    // rm -rf en host.
    fun deleteTree(dir: File) = host("/system/bin/rm", "-rf", dir.path)

    // Corre una orden de shell con $PREFIX en el entorno y espera a que acabe.
    // onLine, si se da, recibe las líneas conforme salen (las mismas que entran
    // al buffer).
    fun exec(cmd: String, timeoutSec: Long = 600, onLine: ((String) -> Unit)? = null,
             tools: Boolean = false): Result = run(shell(cmd, tools), timeoutSec, onLine)

    private val services = ConcurrentHashMap<String, Process>()
    private val stopSignals = ConcurrentHashMap<String, String>()

    // Señales de parada por nombre.
    private val SIGNALS = mapOf("INT" to 2, "QUIT" to 3, "KILL" to 9, "TERM" to 15)

    // Servicio persistente; su log recibe su salida.
    // La orden va tal cual a sh -c: el "&&" y el "$var" los interpreta ese sh.
    fun spawn(name: String, cmd: String, stopSignal: String = "TERM",
              freshLog: Boolean = true, tools: Boolean = false) {
        // Stopping first keeps only one process per name in services and one pid file per name.
        stop(name) // nunca dos con el mismo nombre
        stopSignals[name] = stopSignal // la señal dice cómo se para
        val log = File(logs, "$name.log")
        if (freshLog) log.delete() // arranque con log limpio
        // el PID que se apunta es el del sh que ejecuta la orden: $$
        shell("echo \$\$ > ${pids.path}/$name.pid && $cmd", tools)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
            .start()
            .also { services[name] = it }
    }

    // La señal elegida, espera corta, y después KILL, con límite de tiempo.
    fun stop(name: String) {
        val p = services.remove(name) ?: return
        val pidFile = File(pids, "$name.pid")
        // The pid file can be absent if sh has not written it yet. In that case p.destroy() is
        // used instead of a signal.
        val pid = pidFile.takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull()
        val signal = stopSignals[name] ?: "TERM"
        // Example with "TERM": wait up to 10 s, then KILL and wait up to 3 s.
        for (s in arrayOf(signal, "KILL")) {
            if (!p.isAlive) break // ya terminó
            // getValue throws for names outside SIGNALS, so stopSignal must be INT, QUIT, KILL or
            // TERM.
            pid?.let { android.os.Process.sendSignal(it, SIGNALS.getValue(s)) } ?: p.destroy()
            p.waitFor(if (s == "KILL") 3L else 10L, TimeUnit.SECONDS)
        }
        p.destroyForcibly()
        pidFile.delete()
    }

    /**
     * The keys are copied because stop() removes entries while iterating.
     */
    fun stopAll() = services.keys.toList().forEach { stop(it) }

    // Barrida en frío: mata los procesos propios que quedaron vivos, primero por
    // los PID guardados y después buscando en /proc. Solo se toca lo propio.
    fun killStrays() {
        pids.listFiles().orEmpty().filter { it.name.endsWith(".pid") }.forEach { f ->
            f.readText().trim().toIntOrNull()?.let {
                if (ours(it)) android.os.Process.sendSignal(it, 9)
            }
            f.delete()
        }
        File("/proc").list().orEmpty().mapNotNull { it.toIntOrNull() }.forEach { pid ->
            if (pid != android.os.Process.myPid() && ours(pid))
                android.os.Process.sendSignal(pid, 9)
        }
    }

    // ¿Este PID es nuestro? Sí si corre un binario nuestro (libbin_) o si es
    // linker64 ejecutando un programa de $PREFIX. Si /proc no se puede leer,
    // no es nuestro.
    private fun ours(pid: Int): Boolean {
        val exe = runCatching { Os.readlink("/proc/$pid/exe") }.getOrNull() ?: return false
        if ("libbin_" in exe) return true
        // Programs are started as "linker64 <path>" (see program()), so argv[1] holds the real
        // program path. From Android 10 the link names the runtime's linker64 under /apex, not
        // /system/bin/linker64.
        if (!exe.endsWith("/linker64")) return false
        val args = runCatching {
            File("/proc/$pid/cmdline").readText().split('\u0000')
        }.getOrNull() ?: return false
        // The trailing slash keeps a sibling such as "usr2" from matching.
        return args.getOrNull(1)?.startsWith("${prefix.path}/") == true
    }

    /**
     * Only processes started by this instance are tracked here.
     */
    fun alive(name: String): Boolean = services[name]?.isAlive == true

    // Existe un binario nativo (libbin_<nombre>.so) con este nombre.
    fun hasBinary(name: String): Boolean =
        File(ctx.applicationInfo.nativeLibraryDir, "libbin_$name.so").isFile

    // Hay un binario nativo, o un programa en $PREFIX/bin que no es un enlace.
    fun hasProgram(name: String): Boolean {
        if (hasBinary(name)) return true
        val f = File(prefix, "bin/$name")
        // A failed readlink means a regular file. This excludes the links that prepare() creates.
        return f.isFile && runCatching { Os.readlink(f.path) }.isFailure
    }

    // Cómo se nombra en un comando: el binario por su nombre; el resto, lanzado
    // con linker64 sin hacerlo ejecutable.
    fun program(name: String): String =
        if (hasBinary(name)) name else "/system/bin/linker64 '${File(prefix, "bin/$name").path}'"

    fun logText(name: String): String = File(logs, "$name.log").takeIf { it.isFile }?.readText().orEmpty()

    // Últimas líneas del log, unidas en una sola línea.
    fun logTail(name: String, lines: Int = 3): String =
        File(logs, "$name.log").takeIf { it.isFile }
            ?.readLines()?.takeLast(lines)?.joinToString(" | ").orEmpty()

    private fun shell(cmd: String, tools: Boolean = false) = ProcessBuilder("/system/bin/sh", "-c", cmd)
        .redirectErrorStream(true)
        .directory(root) // cwd: se hereda a todos los procesos del servicio
        .also { pb ->
        pb.environment().apply {
            put("PREFIX", prefix.path)
            // $PREFIX/bin comes first, so its programs and links shadow the system ones of the
            // same name.
            put("PATH", "${prefix.path}/bin:/system/bin")
            put("LD_LIBRARY_PATH", "${prefix.path}/lib")
            put("HOME", root.path)
            put("TMPDIR", tmp.path)
            if (tools) {
                put("LD_PRELOAD", "${prefix.path}/lib/libtermux-exec-ld-preload.so")
                put("TERMUX__PREFIX", prefix.path)
                put("TERMUX__ROOTFS", root.path)
                put("TERMUX_APP__DATA_DIR", root.parent)
                put("PHPRC", conf.path)
                put("LANG", "C.UTF-8")
            }
        }
    }

    /**
     * These are system binaries with the inherited environment and a fixed 300 s limit.
     */
    private fun host(vararg cmd: String) = run(ProcessBuilder(*cmd).redirectErrorStream(true), 300, null)

    private fun run(pb: ProcessBuilder, timeoutSec: Long, onLine: ((String) -> Unit)?): Result {
        val p = pb.start()
        val out = StringBuilder()
        // Output is drained on a separate thread while waitFor runs, so a child filling the pipe
        // doesn't block forever.
        val reader = kotlin.concurrent.thread {
            p.inputStream.bufferedReader().forEachLine {
                out.append(it).append('\n'); onLine?.invoke(it)
            }
        }
        // A timeout returns code -1 with the output collected so far.
        if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            reader.join(2000) // cierra su stream -> el forEachLine vuelve
            return Result(-1, "$out\n${tr(R.string.timed_out, timeoutSec)}")
        }
        // The join is bounded at 2 s, so output arriving later is not included.
        reader.join(2000) // recoge el tramo final de la salida
        return Result(p.exitValue(), out.toString())
    }

    companion object {
        private const val SITES_DIR = "home"
        private const val OLD_SITES_DIR = "sites"

        // Versión del motor; se guarda en el marcador.
        private const val ENGINE_VERSION = "13"

        // Enlaces a programas del sistema que se ponen en $PREFIX/bin.
        private val SYSTEM_LINKS = mapOf(
            "sh" to "/system/bin/sh",
            "env" to "/system/bin/env",
        )
    }
}
