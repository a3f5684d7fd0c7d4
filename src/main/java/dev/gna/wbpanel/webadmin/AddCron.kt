/*
 * Handles a request to add a cron entry: the schedule and command are normalized, validated, then
 * stored.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.addCron(call: ApplicationCall) {
    val b = body(call)
    // Trims the schedule and collapses whitespace runs to single spaces, so "  0   3 * * *  "
    // becomes "0 3 * * *" before validation.
    val schedule = b.optString("schedule").trim().replace(Regex("\\s+"), " ")
    val command = b.optString("command")
    Stack.validateCron(schedule, command)?.let { throw WebAdmin.BadRequest(it) }
    Stack.addCron(schedule, command)
    ok(call)
}
