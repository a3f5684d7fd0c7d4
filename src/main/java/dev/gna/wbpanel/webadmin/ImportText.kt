/*
 * Stores the request body as a text file, decoding it with the charset from Content-Type, or with
 * UTF-8 when no charset is given.
 */
package dev.gna.wbpanel.webadmin

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WebAdmin.importText(call: ApplicationCall) {
    val files = siteFiles(call)
    val charset = try {
        call.request.contentCharset() ?: Charsets.UTF_8
    } catch (ex: BadContentTypeFormatException) {
        // A malformed Content-Type is rethrown as Ktor's BadRequestException, which carries the
        // raw header value.
        throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", ex)
    }
    // The whole body is read into memory and decoded once, so a request with no charset parameter
    // is read as UTF-8.
    val content = call.receive<ByteReadChannel>().readRemaining().readText(charset)
    // writeText blocks, so it runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        files.writeText(query(call, "path"), query(call, "name"), content)
    }
    ok(call)
}
