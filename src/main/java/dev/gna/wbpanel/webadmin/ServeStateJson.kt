/*
 * Answers the call by passing the result of stateJson to json.
 */
package dev.gna.wbpanel.webadmin

import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.serveStateJson(call: ApplicationCall) = json(call, stateJson())
