/*
 * Writes the submitted php.ini text, or resets it when the body's reset flag is true.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.phpIniSaveHandler(call: ApplicationCall) {
    val b = body(call)
    // A null text resets php.ini
    Stack.savePhpIni(if (b.optBoolean("reset")) null else b.optString("text"))
    ok(call)
}
