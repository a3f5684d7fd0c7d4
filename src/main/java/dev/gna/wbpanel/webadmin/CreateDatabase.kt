/*
 * Creates a database from the JSON request body, then replies ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

/** Создание БД. */
internal suspend fun WebAdmin.createDatabase(call: ApplicationCall) {
    val j = body(call)
    // A missing name or engine arrives as an empty string.
    Stack.createDatabase(j.optString("name").trim(), engine(j.optString("engine")))
    ok(call)
}
