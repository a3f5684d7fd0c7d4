/*
 * Writes the raw request body as file name under path, running the blocking import on the IO
 * dispatcher, and then answers with ok.
 */
package dev.gna.wbpanel.webadmin

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WebAdmin.importStream(call: ApplicationCall) {
    val files = siteFiles(call)
    val content = call.receive<InputStream>()
    withContext(Dispatchers.IO) {
        files.import_(query(call, "path"), query(call, "name"), content)
    }
    ok(call)
}
