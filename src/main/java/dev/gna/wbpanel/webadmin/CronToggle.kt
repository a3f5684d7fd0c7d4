/*
 * Sets a cron entry's enabled flag from the JSON request body, then acknowledges.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

class CronToggle(private val admin: WebAdmin) { suspend operator fun invoke(call: ApplicationCall) {
        // optBoolean gives false when the key is absent or unreadable as a boolean, so a bare body
        // passes false.
        Stack.setCronEnabled(call.parameters["id"].orEmpty(), admin.body(call).optBoolean("enabled"))
        admin.ok(call)
    } }
