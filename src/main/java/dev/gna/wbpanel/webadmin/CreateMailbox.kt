/*
 * Creates a mailbox from the body's address and password; a missing field reaches Stack as an
 * empty string.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.createMailbox(call: ApplicationCall) {
    val body = body(call)
    Stack.createMailbox(body.optString("address"), body.optString("password"))
    ok(call)
}
