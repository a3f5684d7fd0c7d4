/*
 * Turns automatic backups on or off; a missing enabled flag reads as false.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.setAutoBackup(call: ApplicationCall) {
    Stack.setAutoBackup(body(call).optBoolean("enabled"))
    ok(call)
}
