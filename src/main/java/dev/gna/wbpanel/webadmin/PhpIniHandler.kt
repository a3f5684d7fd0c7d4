package dev.gna.wbpanel.webadmin

import io.ktor.server.application.ApplicationCall

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WebAdmin.phpIniHandler(call: ApplicationCall) {
    // phpIniJson() runs on Dispatchers.IO so blocking work stays off the calling thread.
    json(call, withContext(Dispatchers.IO) { phpIniJson() })
}
