/*
 * Uninstalls WordPress from the route's site after confirming that it is installed.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr

import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.uninstallWordPressHandler(call: ApplicationCall) {
    val name = site(call.parameters["site"]).name
    // A site absent from the state's wordpress set is rejected as a BadRequest.
    if (name !in Stack.state.value.wordpress) throw WebAdmin.BadRequest(tr(R.string.err_wp_not_installed))
    Stack.uninstallWordPress(name)
    ok(call)
}
