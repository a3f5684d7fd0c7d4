/*
 * Sends the site's application log from siteAppLog as plain text, reading it on the IO dispatcher
 * first.
 */
package dev.gna.wbpanel.webadmin

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WebAdmin.respondSiteAppLog(call: ApplicationCall) {
    call.respondText(withContext(Dispatchers.IO) { siteAppLog(call) }, ContentType.Text.Plain)
}
