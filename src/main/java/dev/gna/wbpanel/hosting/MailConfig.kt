/*
 * Holds a site's mail settings as an immutable value and converts them to and from an org.json
 * object. toJson writes each field under its property name, and fromJson reads those keys back,
 * using empty, false, 587 or "starttls" when a key is absent; a null object gives the default
 * config. The companion also holds case-insensitive regexes for hosts, domains, local parts and
 * addresses.
 */
package dev.gna.wbpanel.hosting

import org.json.JSONArray
import org.json.JSONObject

/**
 * Configuração de e-mail de um site.
 */
data class MailConfig(
    val enabled: Boolean = false,
    val relayHost: String = "",        // smarthost; vazio = outbound direto
    val relayPort: Int = 587,
    val relaySecurity: String = "starttls",
    val relayUser: String = "",
    val relayPassword: String = "",
    val domains: List<String> = emptyList(), // domínios servidos
    val inbound: Boolean = false,
    val adminSecret: String = "",
    val inboundToken: String = "",
    val desKey: String = "",
) {
    /** Outbound via relay (smarthost) em vez de entrega direta. */
    val relaying get() = relayHost.isNotBlank()

    /**
     * Domains go into a JSONArray so that fromJson can read them back through optJSONArray.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("enabled", enabled)
        .put("relayHost", relayHost)
        .put("relayPort", relayPort)
        .put("relaySecurity", relaySecurity)
        .put("relayUser", relayUser)
        .put("relayPassword", relayPassword)
        .put("domains", JSONArray(domains))
        .put("inbound", inbound)
        .put("adminSecret", adminSecret)
        .put("inboundToken", inboundToken)
        .put("desKey", desKey)

    companion object {
        val HOST = Regex("(?i)[a-z0-9.-]{1,253}")
        // At least one dotted label must follow the first, so "localhost" fails while
        // "mail.example.com" matches; each label has 1 to 63 characters and starts and ends
        // alphanumeric.
        val DOMAIN = Regex("(?i)[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+")
        val LOCAL = Regex("(?i)[a-z0-9]([a-z0-9._+-]{0,62}[a-z0-9])?")
        val EMAIL = Regex("(?i)[a-z0-9._%+-]{1,64}@[a-z0-9.-]{1,253}\\.[a-z]{2,}")

        fun fromJson(j: JSONObject?): MailConfig {
            if (j == null) return MailConfig()
            // A missing or non-array "domains" value gives null here, which becomes an empty list
            // below.
            val arr = j.optJSONArray("domains")
            return MailConfig(
                enabled = j.optBoolean("enabled"),
                relayHost = j.optString("relayHost"),
                relayPort = j.optInt("relayPort", 587),
                relaySecurity = j.optString("relaySecurity", "starttls"),
                relayUser = j.optString("relayUser"),
                relayPassword = j.optString("relayPassword"),
                domains = if (arr != null) (0 until arr.length()).map(arr::getString) else emptyList(),
                inbound = j.optBoolean("inbound"),
                adminSecret = j.optString("adminSecret"),
                inboundToken = j.optString("inboundToken"),
                desKey = j.optString("desKey")
            )
        }
    }
}
