/*
 * Replies to the call with the text held in Mail.WORKER, sent as plain text.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Mail
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText

internal suspend fun WebAdmin.sendWorker(call: ApplicationCall) = call.respondText(Mail.WORKER, ContentType.Text.Plain)
