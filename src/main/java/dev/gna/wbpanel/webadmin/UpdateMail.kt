/*
 * Applies a partial mail settings update: each field absent from the body keeps its value from the
 * current Stack state, and the merged copy is written back through setMail.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.updateMail(call: ApplicationCall) {
    val body = body(call)
    val current = Stack.state.value.mail
    // A domains array replaces the whole list, so an empty array clears it, while a body without
    // the key keeps the current list.
    val domains = body.optJSONArray("domains")?.let { arr ->
        (0 until arr.length()).map { arr.getString(it) }
    } ?: current.domains
    Stack.setMail(
        current.copy(
            enabled = body.optBoolean("enabled", current.enabled),
            relayHost = body.optString("relayHost", current.relayHost),
            relayPort = body.optInt("relayPort", current.relayPort),
            relaySecurity = body.optString("relaySecurity", current.relaySecurity),
            relayUser = body.optString("relayUser", current.relayUser),
            // пустой пароль в запросе = «оставить прежний»
            relayPassword = body.optString("relayPassword").ifEmpty { current.relayPassword },
            domains = domains,
            inbound = body.optBoolean("inbound", current.inbound),
        ),
    )
    ok(call)
}
