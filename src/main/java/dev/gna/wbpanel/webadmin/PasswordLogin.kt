/*
 * Checks a password posted as JSON against the configured web password and starts an admin session
 * on a match. The body is read raw in the request charset, defaulting to UTF-8, then parsed. A
 * match gets a 204 reply, and a mismatch gets a 401 after a 1.5-second pause.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.Settings

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText

import java.nio.charset.Charset
import java.security.MessageDigest

import kotlin.reflect.typeOf
import kotlin.text.Charsets

import kotlinx.coroutines.delay

import org.json.JSONObject

class PasswordLogin(private val admin: WebAdmin) { suspend operator fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
        val call = pipeline.context
        // runCatching catches every failure here, including the BadRequestException and the
        // conversion exception thrown inside the block, and getOrDefault turns it into an empty
        // password, which then goes through the same comparison.
        val given = runCatching {
            val charset: Charset = try {
                call.request.contentCharset() ?: Charsets.UTF_8
            } catch (e: BadContentTypeFormatException) {
                throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", e)
            }
            val channel = call.receiveNullable<ByteReadChannel>()
                ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())
            JSONObject(channel.readRemaining().readText(charset)).optString("password")
        }.getOrDefault("")
        // The running time of isEqual does not depend on where the first differing byte is.
        if (MessageDigest.isEqual(given.toByteArray(Charsets.UTF_8),
                Settings.webPassword(admin.ctx).toByteArray(Charsets.UTF_8))) {
            admin.startSession(call)
            call.respond(HttpStatusCode.NoContent)
        } else {
            delay(1500)
            call.respond(HttpStatusCode.Unauthorized)
        }
    } }
