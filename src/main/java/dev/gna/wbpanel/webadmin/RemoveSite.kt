/*
 * Removes the path's site through Stack; the files and db query flags are true only when exactly
 * "1".
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.removeSite(call: ApplicationCall) {
    val site = site(call.parameters["site"])
    Stack.removeSite(site.name, query(call, "files") == "1", query(call, "db") == "1")
    ok(call)
}
