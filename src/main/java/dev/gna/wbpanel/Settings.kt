/*
 * Stores the app's options in the private "wbpanel" SharedPreferences file, each getter returning
 * a fixed default when its key is missing. The password, secret and mail getters create random
 * values with SecureRandom on first read and save them, so later reads return the same values.
 * Setters use apply(), which updates the in-memory preferences immediately and writes to disk in
 * the background. localIps lists the private IPv4 addresses of active interfaces.
 */
package dev.gna.wbpanel

import android.content.Context
import dev.gna.wbpanel.hosting.MailConfig
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import org.json.JSONObject

/** Ajustes persistentes (SharedPreferences). */
object Settings {
    /**
     * Android caches SharedPreferences per name, so calling this on every access reuses one
     * instance.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("wbpanel", Context.MODE_PRIVATE)

    /**
     * The set from getStringSet must not be modified, so it is copied before being handed to
     * callers.
     */
    fun domainSites(ctx: Context): Set<String> =
        (prefs(ctx).getStringSet("domain_sites", emptySet()) ?: emptySet()).toSet()
    fun setDomainSites(ctx: Context, sites: Set<String>) =
        prefs(ctx).edit().putStringSet("domain_sites", sites).apply()

    private const val ALPHABET = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /**
     * Each character is picked independently; length 24 gives about 24 × log2(56) ≈ 139 bits, 12
     * about 70 bits, and length 0 gives an empty string.
     */
    fun randomPassword(length: Int): String {
        val rng = SecureRandom()
        return (1..length).map { ALPHABET[rng.nextInt(ALPHABET.length)] }.joinToString("")
    }

    /** Contraseña root de la base de datos; se genera la primera vez. */
    fun dbRootPassword(ctx: Context): String {
        // Once stored, the value is returned unchanged on every later call.
        val p = prefs(ctx).getString("db_root_password", null)
        if (p != null) return p
        val new = randomPassword(24)
        prefs(ctx).edit().putString("db_root_password", new).apply()
        return new
    }

    fun webAdmin(ctx: Context): Boolean = prefs(ctx).getBoolean("web_admin_enabled", false)
    fun setWebAdmin(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("web_admin_enabled", on).apply()

    fun webPassword(ctx: Context): String {
        val p = prefs(ctx).getString("web_admin_password", null)
        if (p != null) return p
        // Only generates when nothing is stored, while regenerateWebPassword always overwrites, so
        // the previous password stops being returned.
        return regenerateWebPassword(ctx)
    }

    fun regenerateWebPassword(ctx: Context): String {
        val new = randomPassword(12)
        prefs(ctx).edit().putString("web_admin_password", new).apply()
        return new
    }

    /**
     * Defaults to true, unlike the other flags here, which default to false.
     */
    fun autostart(ctx: Context): Boolean = prefs(ctx).getBoolean("autostart", true)
    fun setAutostart(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("autostart", on).apply()

    /** Si el servidor debe estar encendido. */
    fun serverWanted(ctx: Context): Boolean = prefs(ctx).getBoolean("server_wanted", false)
    fun setServerWanted(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("server_wanted", on).apply()

    /** Token del túnel: null = sin túnel. */
    fun tunnelToken(ctx: Context): String? = prefs(ctx).getString("tunnel_token", null)
    fun setTunnelToken(ctx: Context, token: String?) =
        prefs(ctx).edit().apply {
            // A null token removes the key, so tunnelToken reads null again instead of an empty
            // value.
            if (token == null) remove("tunnel_token") else putString("tunnel_token", token)
        }.apply()

    fun dbAdmin(ctx: Context): Boolean = prefs(ctx).getBoolean("db_admin_enabled", false)
    fun setDbAdmin(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("db_admin_enabled", on).apply()

    /** Secreto del admin de base de datos; se genera la primera vez. */
    fun dbAdminSecret(ctx: Context): String {
        val p = prefs(ctx).getString("db_admin_secret", null)
        if (p != null) return p
        val new = randomPassword(32)
        prefs(ctx).edit().putString("db_admin_secret", new).apply()
        return new
    }

    /** Límite de banda en Mb/s. */
    fun bandwidthMbps(ctx: Context): Int = prefs(ctx).getInt("bandwidth_mbps", 0)
    fun setBandwidthMbps(ctx: Context, mbps: Int) =
        prefs(ctx).edit().putInt("bandwidth_mbps", mbps).apply()

    fun autoBackup(ctx: Context): Boolean = prefs(ctx).getBoolean("auto_backup", false)
    fun setAutoBackup(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("auto_backup", on).apply()

    /** Configuración de correo: los secretos que falten (o la clave de 24
     *  caracteres inválida) se generan y se guardan a la primera lectura. */
    fun mail(ctx: Context): MailConfig {
        val raw = prefs(ctx).getString("mail", null)
        var m = MailConfig.fromJson(
            raw?.let { runCatching { JSONObject(it) }.getOrNull() })
        // Only faulty parts are replaced: a stored 16-character desKey gets a fresh 24-character
        // one while an existing adminSecret and inboundToken are kept, and the result is saved.
        if (m.adminSecret.isEmpty() || m.inboundToken.isEmpty() || m.desKey.length != 24) {
            m = m.copy(
                adminSecret = m.adminSecret.ifEmpty { randomPassword(32) },
                inboundToken = m.inboundToken.ifEmpty { randomPassword(40) },
                desKey = m.desKey.takeIf { it.length == 24 } ?: randomPassword(24))
            setMail(ctx, m)
        }
        return m
    }
    fun setMail(ctx: Context, m: MailConfig) =
        prefs(ctx).edit().putString("mail", m.toJson().toString()).apply()

    /** Dónde guardar los backups (predeterminado "both"). */
    fun backupPlace(ctx: Context): String =
        prefs(ctx).getString("backup_place", null) ?: "both"
    fun setBackupPlace(ctx: Context, where: String) =
        prefs(ctx).edit().putString("backup_place", where).apply()

    fun fingerprint(ctx: Context): Boolean = prefs(ctx).getBoolean("fingerprint", false)
    fun setFingerprint(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("fingerprint", on).apply()

    /** Direcciones IPv4 privadas de las interfaces activas (sin loopback). */
    fun localIps(): List<String> = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress }
            .mapNotNull { it.hostAddress }
    } catch (_: Exception) { emptyList() }
}
