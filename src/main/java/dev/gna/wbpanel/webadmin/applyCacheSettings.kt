/*
 * Purges or switches the cache for the site named by the site path parameter, then acknowledges.
 */
package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

internal suspend fun WebAdmin.applyCacheSettings(call: ApplicationCall) {
    val body = body(call)
    val name = site(call.parameters["site"]).name
    // When purge is true, enabled is ignored and the cache setting is left unchanged.
    if (body.optBoolean("purge")) Stack.purgeCache(name) else Stack.setCache(name, body.optBoolean("enabled"))
    ok(call)
}
