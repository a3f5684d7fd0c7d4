package dev.gna.wbpanel.hosting

import android.content.Context
import android.net.Uri
import android.util.Base64
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.engine.NativeEngine
import dev.gna.wbpanel.tr
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The hosting control core: turns the stored site configuration in the [store] into services
 * run by the [engine].
 */
object Stack {
    private lateinit var ctx: Context
    private lateinit var engine: NativeEngine
    private lateinit var store: Store

    private val state = MutableStateFlow(State())

    /** Generated web server configs, keyed by server name. */
    private val webConfigs = ConcurrentHashMap<String, String>()

    /**
     * An id has the 8-4-4-4-12 hex shape. tunnelIdOf needs the whole string to match, while
     * setTunnelToken only searches inside the text.
     */
    private val TUNNEL_ID = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    private val TOKEN_IN_TEXT = Regex("eyJ[A-Za-z0-9+/=_-]{40,4000}")
    private val LOGIN_URL = Regex("https://dash\\.cloudflare\\.com/argotunnel\\S+")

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
            webConfigs.remove("nginx")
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
        val sites = store.sites().map { if (it.name == name) it.copy(enabled = enabled) else it }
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
        engine.spawn("cloudflared-login", "exec cloudflared tunnel login", oneShot = true)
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

}
