/*
 * Validates submitted php.ini text on Dispatchers.IO and reports the outcome as JSON.
 */
package dev.gna.wbpanel.webadmin

import io.ktor.server.application.ApplicationCall

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun WebAdmin.phpIniCheckHandler(call: ApplicationCall) {
    val err = withContext(Dispatchers.IO) { phpIniProblem(call) }
    // JSONObject.NULL keeps the error key present when nothing is wrong.
    json(call, JSONObject().put("error", err ?: JSONObject.NULL))
}
