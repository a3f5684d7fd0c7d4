/*
 * Restores backup id for a site, passing the name from the site lookup rather than the raw request
 * string.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.restoreBackupSite(call: ApplicationCall) {
    val body = body(call)
    val name = site(body.optString("site")).name
    Stack.restoreBackup(name, body.optString("id"))
    ok(call)
}
