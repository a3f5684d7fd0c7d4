package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.ServerType
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.saveNewSite(call: ApplicationCall) {
    val body = body(call)
    val wantsWordpress = body.optBoolean("wordpress")
    // The server name must match a ServerType constant exactly; a missing, blank or misspelled
    // name is rejected.
    val server = runCatching { ServerType.valueOf(body.optString("server")) }.getOrElse {
        throw WebAdmin.BadRequest(tr(R.string.err_web_server))
    }
    val draft = Site(
        name = body.optString("name").trim().lowercase(),
        port = body.optInt("port"),
        server = server,
        // WordPress needs PHP: ticking WordPress turns it on; app servers never get PHP.
        php = (body.optBoolean("php", true) || wantsWordpress) && !server.app,
        internal = server.app,
        // A blank folder means none.
        folder = body.optString("folder").trim().ifEmpty { null },
    )
    // validate returns an error message for an invalid draft, or null when it may be saved.
    Stack.validate(draft)?.let { throw WebAdmin.BadRequest(it) }
    // Installing WordPress needs the server running, so refuse up front.
    if (wantsWordpress && !Stack.state.value.running) {
        throw WebAdmin.BadRequest(tr(R.string.err_wp_needs_server))
    }
    Stack.saveSite(draft, installWordPress = wantsWordpress)
    ok(call)
}
