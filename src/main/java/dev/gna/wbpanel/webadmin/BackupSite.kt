/*
 * Backs up the site named in the body; a missing or empty name is passed on as null.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

suspend fun WebAdmin.backupSite(call: ApplicationCall) {
    Stack.backup(body(call).optString("site").ifEmpty { null })
    ok(call)
}
