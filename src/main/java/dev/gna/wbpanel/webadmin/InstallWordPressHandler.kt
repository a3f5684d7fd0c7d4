/*
 * Resolves the site from the route parameter, installs WordPress into it, then replies ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.installWordPressHandler(call: ApplicationCall) {
    val s = site(call.parameters["site"])
    Stack.installWordPress(s.name)
    ok(call)
}
