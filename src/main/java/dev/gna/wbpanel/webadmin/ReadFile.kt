/*
 * Reads the file named by the "path" and "name" query parameters on the IO dispatcher and sends
 * its contents as plain text.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.R
import dev.gna.wbpanel.tr

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Отдаёт содержимое файла как text/plain; если файл не текстовый — BadRequest. */
suspend fun readFile(admin: WebAdmin, call: ApplicationCall) {
    val files = admin.siteFiles(call)
    val text = withContext(Dispatchers.IO) {
        files.readText(admin.query(call, "path"), admin.query(call, "name"))
    } ?: throw WebAdmin.BadRequest(tr(R.string.err_not_text))
    call.respondText(text, ContentType.Text.Plain)
}
