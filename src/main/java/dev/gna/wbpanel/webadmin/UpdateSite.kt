/*
 * Applies a partial JSON update to an existing site: each key present replaces that field and
 * absent keys keep the old value, then the result is validated and saved under the old name.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.ServerType
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.updateSite(call: ApplicationCall) {
    val old = site(call.parameters["site"])
    val body = body(call)
    // A body holding only stopped, such as {"stopped":true}, changes the run state and returns
    // before any validation or save.
    if (body.has("stopped") && body.length() == 1) {
        Stack.setSiteStopped(old.name, body.getBoolean("stopped"))
        return ok(call)
    }
    val server = if (body.has("server")) runCatching { ServerType.valueOf(body.getString("server")) }
        .getOrElse { throw WebAdmin.BadRequest(tr(R.string.err_web_server)) } else old.server
    // A blank command or folder becomes null, and a present name is trimmed and lowercased, so "
    // Blog " becomes "blog".
    val updated = old.copy(
        name = if (body.has("name")) body.optString("name").trim().lowercase() else old.name,
        port = if (body.has("port")) body.optInt("port") else old.port,
        php = if (body.has("php")) body.getBoolean("php") else old.php,
        internal = if (body.has("internal")) body.getBoolean("internal") else old.internal,
        command = if (body.has("command")) body.optString("command").trim().ifEmpty { null } else old.command,
        folder = if (body.has("folder")) body.optString("folder").trim().ifEmpty { null } else old.folder,
        server = server,
    )
    Stack.validate(updated, old.name)?.let { throw WebAdmin.BadRequest(it) }
    Stack.saveSite(updated, old.name)
    ok(call)
}
