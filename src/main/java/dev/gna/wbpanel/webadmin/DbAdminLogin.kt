package dev.gna.wbpanel.webadmin

import dev.gna.wbpanel.R
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.tr
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.host
import org.json.JSONObject

/** Ссылка автовхода в админку БД; пустое имя БД — без выбора базы. */
internal suspend fun WebAdmin.dbAdminLogin(call: ApplicationCall) {
    // Whitespace-only names count as empty.
    val db = body(call).optString("db").trim().ifEmpty { null }
    // A null URL is answered as BadRequest with the dbadmin_off message.
    json(call, JSONObject().put("url", Stack.dbAdminLoginUrl(db, call.request.host())
        ?: throw WebAdmin.BadRequest(tr(R.string.dbadmin_off))))
}
