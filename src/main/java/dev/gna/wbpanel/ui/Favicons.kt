package dev.gna.wbpanel.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import dev.gna.wbpanel.hosting.Bandwidth
import dev.gna.wbpanel.hosting.Site
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Best-effort favicons for hosted sites; any failure or missing icon yields null. */
object Favicons {
    // id → decoded icon, and id → last-attempt time.
    private val memory = ConcurrentHashMap<String, ImageBitmap>()
    private val checked = ConcurrentHashMap<String, Long>()
    private const val MAX_BYTES = 512 * 1024
    private const val REFRESH_MS = 10 * 60 * 1000L    // minimum interval between fetch attempts per site

    private val LINK = Regex("<link\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val REL = Regex("\\brel\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
    private val HREF = Regex("\\bhref\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)

    private fun key(site: Site) = site.id
    private fun dir(ctx: Context) = File(ctx.filesDir, "favicons").apply { mkdirs() }

    /** Previously loaded icon for [site], from memory or disk; never touches the network. */
    fun cached(ctx: Context, site: Site): ImageBitmap? = try {
        memory[key(site)] ?: File(dir(ctx), "${key(site)}.png").let { f ->
            if (f.isFile) BitmapFactory.decodeFile(f.path)?.asImageBitmap()?.also { memory[key(site)] = it }
            else null
        }
    } catch (_: Throwable) { null }

    /** Fetches (and refreshes) the icon for [site] on IO. Returns the current best icon. */
    suspend fun load(ctx: Context, site: Site): ImageBitmap? = withContext(Dispatchers.IO) {
        val id = key(site)
        val now = System.currentTimeMillis()
        // A missing timestamp counts as 0, so the first call always fetches. The time is stored
        // before fetching, so failed attempts and concurrent calls within 10 minutes return the
        // cached icon.
        if (now - (checked[id] ?: 0L) < REFRESH_MS) return@withContext cached(ctx, site)
        checked[id] = now

        val base = "http://127.0.0.1:${Bandwidth.internalPort(site.port)}"
        var icon: Bitmap? = null
        for (path in candidates(base)) {
            val bytes = fetch("$base$path") ?: continue
            icon = decode(bytes)
            if (icon != null) break
        }
        val file = File(dir(ctx), "$id.png")
        if (icon == null) {
            // No usable icon found. Only purge the previous icon when the site is
            // reachable just now, so an unreachable site never wipes a good icon.
            if (reachable(base)) {
                file.delete()
                memory.remove(id)
            }
            // After a purge this is null unless another call stored an icon meanwhile. If the site
            // was unreachable, it is the previous icon.
            return@withContext memory[id] ?: cached(ctx, site)
        }
        try {
            // Every source format, including .ico, is stored as PNG to match the file name.
            file.outputStream().use { icon!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (_: Throwable) { /* memory-only is fine */ }
        icon!!.asImageBitmap().also { memory[id] = it }
    }

    /** Origin-relative icon paths to try, best guesses first: icons declared by
     *  `<link rel="...icon...">` tags in the served page (touch icons first), then
     *  `/apple-touch-icon.png`, then `/favicon.ico`. */
    private fun candidates(base: String): List<String> {
        // A failed home-page fetch leaves only the two fallback paths.
        val html = fetch("$base/")?.toString(Charsets.UTF_8) ?: ""
        val declared = LINK.findAll(html)
            .mapNotNull { tag ->
                val rel = REL.find(tag.value)?.groupValues?.get(1)?.lowercase() ?: return@mapNotNull null
                if ("icon" !in rel) return@mapNotNull null
                val href = HREF.find(tag.value)?.groupValues?.get(1)?.trim() ?: return@mapNotNull null
                // Data URIs are not paths, and SVG is not decodable by BitmapFactory.
                if (href.startsWith("data:") || href.substringBefore('?').endsWith(".svg", ignoreCase = true)) return@mapNotNull null
                val path = when {
                    href.startsWith("http://") || href.startsWith("https://")
                        || href.startsWith("//") -> try {
                            // Only the path and query are kept, and they are fetched from the
                            // local base rather than the declared host. A protocol-relative href
                            // gets a scheme so URL can parse it.
                            URL(if (href.startsWith("//")) "https:$href" else href).file
                        } catch (_: Throwable) { return@mapNotNull null }
                    href.startsWith("/") -> href
                    else -> "/$href"
                }
                (if ("apple-touch-icon" in rel) 0 else 1) to path     // touch icons first
            }
            .sortedBy { it.first }
            .map { it.second }
            .toList()

        // distinct keeps the first occurrence, so a declared fallback path keeps its earlier
        // priority.
        return (declared + "/apple-touch-icon.png" + "/favicon.ico").distinct()
    }

    private fun connect(url: String): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 2_000; readTimeout = 3_000
        instanceFollowRedirects = true
        setRequestProperty("User-Agent", "PanelHost")
    }

    private fun fetch(url: String): ByteArray? {
        return try {
            val conn = connect(url)
            try {
                if (conn.responseCode != 200 || conn.contentLengthLong > MAX_BYTES) null
                else conn.inputStream.use { input ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n)
                        // Enforces the limit even when Content-Length is absent (-1) or
                        // understated, since the header check above only catches declared sizes.
                        if (out.size() > MAX_BYTES) return null
                    }
                    out.toByteArray()
                }
            } finally { conn.disconnect() }
        } catch (_: Throwable) { null }
    }

    /** Any HTTP response (even a 5xx) means the site is up; a failed connection means
     *  the last-known-good icon must be preserved. */
    private fun reachable(base: String): Boolean = try {
        val conn = connect("$base/")
        // Reading the code performs the request; any status counts as reachable.
        conn.responseCode
        conn.disconnect()
        true
    } catch (_: Throwable) { false }

    private fun decode(bytes: ByteArray): Bitmap? = try {
        // Anything under 8x8, such as a 1x1 placeholder, counts as no icon.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.takeIf { it.width >= 8 && it.height >= 8 }
    } catch (_: Throwable) { null }
}
