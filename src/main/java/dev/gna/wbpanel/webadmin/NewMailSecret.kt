/*
 * Asks Stack for a new mail secret without reading any request body.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.newMailSecret(call: ApplicationCall) {
    Stack.newMailSecret()
    ok(call)
}
