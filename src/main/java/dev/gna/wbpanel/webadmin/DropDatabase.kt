/*
 * Drops the database that the engine and name path parameters identify, then replies ok.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.R
import dev.gna.wbpanel.tr
import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.dropDatabase(call: ApplicationCall) {
    // A missing engine parameter reaches engine as an empty string.
    val engine = engine(call.parameters["engine"] ?: "")
    val name = call.parameters["name"]
    // Both name and engine must match an entry in the current state; otherwise it fails as a bad
    // request and nothing is dropped.
    val db = Stack.state.value.databases.firstOrNull { it.name == name && it.engine == engine }
        ?: throw WebAdmin.BadRequest(tr(R.string.err_db_not_found))
    Stack.dropDatabase(db)
    ok(call)
}
