/*
 * Sets FTP for the path's site from the body flags enabled and newPassword; an absent flag reads
 * as false.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.setFtp(call: ApplicationCall) {
    val body = body(call)
    Stack.setFtp(site(call.parameters["site"]).name, body.optBoolean("enabled"), body.optBoolean("newPassword"))
    ok(call)
}
