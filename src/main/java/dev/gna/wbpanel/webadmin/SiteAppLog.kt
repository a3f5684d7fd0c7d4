package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack
import io.ktor.server.application.ApplicationCall

/**
 * Uygulama logunu döndürür.
 */
internal fun WebAdmin.siteAppLog(call: ApplicationCall): String =
        Stack.appLog(site(call.parameters["site"]).name)
