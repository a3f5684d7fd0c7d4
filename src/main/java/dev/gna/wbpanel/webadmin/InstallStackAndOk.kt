/*
 * Runs Stack.install, then ok; if install throws, ok is never reached.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.installStackAndOk(call: ApplicationCall) {
    Stack.install()
    ok(call)
}
