/*
 * Deletes the cron entry named by the call's id parameter, then acknowledges.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

class CronRemove(private val admin: WebAdmin) { suspend operator fun invoke(call: ApplicationCall) {
        // A missing id reaches Stack.removeCron as an empty string.
        Stack.removeCron(call.parameters["id"].orEmpty()); admin.ok(call)
    } }
