/*
 * Clears the hosting stack's error through Stack.clearError, then replies with ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.clearErrorAndOk(call: ApplicationCall) {
    Stack.clearError()
    ok(call)
}
