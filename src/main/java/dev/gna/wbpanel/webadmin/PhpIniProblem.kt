package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.hosting.Stack

import io.ktor.server.application.ApplicationCall

// Checks the submitted php.ini text; null when no problem was found.
internal suspend fun WebAdmin.phpIniProblem(call: ApplicationCall): String? =
    Stack.checkPhpIni(body(call).optString("text"))
