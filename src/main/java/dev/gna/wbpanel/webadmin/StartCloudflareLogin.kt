/*
 * Begins the stack's Cloudflare login and replies ok; the request carries no input.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.startCloudflareLogin(call: ApplicationCall) {
    Stack.startCloudflareLogin(); ok(call)
}
