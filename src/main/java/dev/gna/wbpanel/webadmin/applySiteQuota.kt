/*
 * Sets the quota in gb for the site named by the site parameter, using -1 when gb is absent.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.applySiteQuota(call: ApplicationCall) {
    val domain = site(call.parameters["site"]).name
    Stack.setSiteQuota(domain, body(call).optInt("gb", -1))
    ok(call)
}
