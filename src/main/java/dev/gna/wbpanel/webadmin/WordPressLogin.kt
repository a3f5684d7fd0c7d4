/*
 * Replies with JSON holding a wp-admin auto-login URL for the named site and request host.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.host
import org.json.JSONObject

/** Автовход в wp-admin. */
internal suspend fun WebAdmin.wordPressLogin(call: ApplicationCall) {
    val site = site(call.parameters["site"]).name
    // Sites not listed as having WordPress are refused as bad requests.
    if (site !in Stack.state.value.wordpress) throw WebAdmin.BadRequest(tr(R.string.err_wp_not_installed))
    json(call, JSONObject().put("url", Stack.wordPressLoginUrl(site, call.request.host())))
}
