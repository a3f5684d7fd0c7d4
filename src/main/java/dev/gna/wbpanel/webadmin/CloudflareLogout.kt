/*
 * Logs the stack out of Cloudflare and replies ok; the request carries no input.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.cloudflareLogout(call: ApplicationCall) {
    Stack.cloudflareLogout(); ok(call)
}
