package dev.gna.wbpanel.webadmin

import android.content.Context
import android.os.PowerManager
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.Bytes
import dev.gna.wbpanel.hosting.Database
import dev.gna.wbpanel.hosting.DbEngine
import dev.gna.wbpanel.hosting.ServerType
import dev.gna.wbpanel.hosting.SiteFiles
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.hosting.TrafficPeriods
import dev.gna.wbpanel.service.KeepAlive
import dev.gna.wbpanel.tr
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.utils.io.jvm.javaio.toByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The browser admin panel, served by the phone over HTTP and backed by the
 * same [Stack] as the on-device admin.
 */
class WebAdmin(private val ctx: Context) {

    private class BadRequest(message: String) : Exception(message)

    /** A browser waiting to be let in, keyed by the id in its QR code. Whether it
     *  gets in is decided on the phone through [approvePairing]. */
    private class Pairing(val ip: String, val expires: Long) {
        /**
         * Written by approvePairing from the phone and read by request handlers on server threads,
         * so the write must be visible across threads.
         */
        @Volatile var approved = false
    }

    private var server: ApplicationEngine? = null

    /** Session tokens, kept in memory only. */
    private val sessions: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Open pairings, kept in memory only. */
    private val pairings = ConcurrentHashMap<String, Pairing>()

    private fun pairing(id: String?): Pairing? {
        val now = System.currentTimeMillis()
        // Expired pairings are dropped on every lookup, so no timer is needed. An id read after
        // its 120 000 ms have run out behaves exactly like an unknown id.
        pairings.entries.removeIf { it.value.expires < now }
        return id?.let { pairings[it] }
    }

    /** The address waiting on this code, until it has been approved. */
    fun pendingPairing(id: String): String? = pairing(id)?.takeIf { !it.approved }?.ip

    /** Lets a pending browser in; called from the on-device admin panel. */
    fun approvePairing(id: String): Boolean {
        // Approval does not extend the expiry, so the browser has to poll before the pairing runs
        // out. An unknown or expired id returns false.
        val p = pairing(id) ?: return false
        p.approved = true
        return true
    }

    /**
     * Each byte becomes exactly two lowercase hex digits, because %x prints a negative Byte as its
     * unsigned value (-1 gives "ff"). 32 bytes give 64 characters.
     */
    private fun randomToken(bytes: Int): String =
        ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun startSession(call: ApplicationCall) {
        val token = randomToken(32)
        sessions.add(token)
        // HttpOnly hides the token from page scripts. SameSite=Strict keeps browsers from sending
        // it on cross-site requests. With no Max-Age or Expires it is a browser-session cookie,
        // and it also dies when the server stops.
        call.response.header(HttpHeaders.SetCookie, "$COOKIE=$token; Path=/; HttpOnly; SameSite=Strict")
    }

    val running: Boolean get() = server != null

    @Synchronized
    fun start() {
        if (server != null) return
        server = embeddedServer(CIO, port = PORT, host = "0.0.0.0") { module() }.start(false)
    }

    @Synchronized
    fun stop() {
        // Waits up to 300 ms for calls to finish and at most 1 000 ms in all. Clearing sessions
        // and pairings means every browser has to log in or pair again after a restart.
        server?.stop(300, 1_000)
        server = null
        sessions.clear()
        pairings.clear()
    }

    /**
     * Ends every browser's session, not just the caller's; /api/logout uses this too.
     */
    fun logoutAll() {
        sessions.clear()
    }

    private fun authed(call: ApplicationCall): Boolean =
        call.request.cookies[COOKIE]?.let { it in sessions } == true

    private suspend fun json(call: ApplicationCall, body: Any, status: HttpStatusCode = HttpStatusCode.OK) {
        call.respondText(body.toString(), ContentType.Application.Json, status)
    }

    private suspend fun ok(call: ApplicationCall) = json(call, JSONObject().put("ok", true))

    /**
     * An empty or non-object body becomes a 400, so endpoints that read body() need at least "{}"
     * even when every field is optional.
     */
    private suspend fun body(call: ApplicationCall): JSONObject = runCatching {
        JSONObject(call.receiveText())
    }.getOrElse { throw BadRequest(tr(R.string.err_bad_request)) }

    private fun query(call: ApplicationCall, name: String): String = call.request.queryParameters[name] ?: ""

    private suspend fun asset(call: ApplicationCall, path: String, type: ContentType) {
        val bytes = withContext(Dispatchers.IO) { ctx.assets.open("webadmin/$path").use { it.readBytes() } }
        call.response.header(HttpHeaders.CacheControl, "no-cache")
        call.respondBytes(bytes, type)
    }

    /** Runs an API handler and answers its failures with 400 and an error message. */
    private suspend fun handle(call: ApplicationCall, block: suspend () -> Unit) {
        // Every failure, not only BadRequest, answers 400. A null exception message falls back to
        // the generic op_failed text.
        try {
            block()
        } catch (e: BadRequest) {
            json(call, JSONObject().put("error", e.message), HttpStatusCode.BadRequest)
        } catch (e: Exception) {
            json(call, JSONObject().put("error", e.message ?: tr(R.string.op_failed)), HttpStatusCode.BadRequest)
        }
    }

    private fun Route.getApi(path: String, block: suspend (ApplicationCall) -> Unit): Route =
        get(path) { handle(call) { block(call) } }

    private fun Route.postApi(path: String, block: suspend (ApplicationCall) -> Unit): Route =
        post(path) { handle(call) { block(call) } }

    private fun Route.putApi(path: String, block: suspend (ApplicationCall) -> Unit): Route =
        put(path) { handle(call) { block(call) } }

    private fun Route.deleteApi(path: String, block: suspend (ApplicationCall) -> Unit): Route =
        delete(path) { handle(call) { block(call) } }

    private fun Application.module() {
        // Everything outside /api/, plus login and pairing, is open. The rest needs a
        // session, and every non-GET call also needs the CSRF header, which a
        // cross-site form cannot set.
        intercept(ApplicationCallPipeline.Plugins) {
            val p = call.request.path()
            // Every path that begins with /api/pair is open, which covers creating a pairing,
            // polling it and fetching its QR image.
            if (!p.startsWith("/api/") || p == "/api/login" || p.startsWith("/api/pair")) return@intercept
            when {
                // finish() stops the pipeline here, so the route never runs after the 401 or 403
                // has been sent.
                !authed(call) -> { call.respond(HttpStatusCode.Unauthorized); finish() }
                // GET calls skip the CSRF check, so GET handlers under /api/ must not change
                // state.
                call.request.httpMethod != HttpMethod.Get &&
                    call.request.header(CSRF_HEADER) != "wbpanel" -> { call.respond(HttpStatusCode.Forbidden); finish() }
            }
        }

        routing {
            get("/") { asset(call, "index.html", ContentType.Text.Html) }
            get("/i18n.js") { asset(call, "i18n.js", ContentType.Application.JavaScript) }
            get("/app.js") { asset(call, "app.js", ContentType.Application.JavaScript) }
            get("/app.css") { asset(call, "app.css", ContentType.Text.CSS) }
            get("/fonts/{name}") {
                val name = call.parameters["name"].orEmpty()
                asset(call, "fonts/$name", ContentType("font", "woff2"))
            }

            post("/api/login") {
                handle(call) {
                    val req = body(call)
                    // A wrong password answers 400 through handle, not 401.
                    if (req.optString("password") != Settings.webAdminPassword(ctx)) throw BadRequest(tr(R.string.wa_wrong_password))
                    startSession(call)
                    ok(call)
                }
            }

            // Pairing by QR code: the browser opens a pairing and shows its id as a QR,
            // the phone scans it and approves, and the next poll gets the session.
            post("/api/pair") {
                // 16 random bytes give 32 lowercase hex characters, the only form accepted by the
                // qr.svg route and by pairingId.
                val id = randomToken(16)
                // The caller's address is kept so the phone can show which device is asking to
                // pair.
                pairings[id] = Pairing(call.request.local.remoteAddress, System.currentTimeMillis() + PAIRING_MS)
                // All pairings share the same lifetime, so the one expiring soonest is the oldest,
                // never the one just added. A 31st open pairing pushes out the oldest, leaving 30.
                if (pairings.size > MAX_PAIRINGS) {
                    pairings.entries.minByOrNull { it.value.expires }?.let { pairings.remove(it.key) }
                }
                json(call, JSONObject().put("id", id))
            }
            get("/api/pair/{id}") {
                val id = call.parameters["id"].orEmpty()
                val p = pairing(id)
                // The pairing is removed before the session cookie is issued, so only the first
                // poll after approval gets a session. Later polls with the same id answer pending
                // false and approved false, the same as an unknown or expired id.
                val approved = p != null && p.approved
                if (approved) {
                    pairings.remove(id)
                    startSession(call)
                }
                json(call, JSONObject().put("pending", p != null && !approved).put("approved", approved))
            }
            get("/api/pair/{id}/qr.svg") {
                handle(call) {
                    val id = call.parameters["id"]
                    // The QR is drawn for any well-formed id, whether or not a pairing with that
                    // id is open. no-store keeps the image out of browser caches.
                    if (id == null || Regex("[0-9a-f]{32}").matches(id).not()) throw BadRequest(tr(R.string.wa_err_unknown_qr))
                    call.response.header(HttpHeaders.CacheControl, "no-store")
                    call.respondBytes(QrBitmap.svg(PAIR_URI + id).toByteArray(), ContentType("image", "svg+xml"))
                }
            }
            postApi("/api/logout") { call -> logoutAll(); ok(call) }

            getApi("/api/state") { call -> json(call, stateJson()) }
            postApi("/api/clear-error") { call -> Stack.clearError(); ok(call) }
            postApi("/api/install") { call ->
                if (Stack.state.value.busy != null) throw BadRequest(tr(R.string.err_other_operation))
                Stack.install(); ok(call)
            }
            // valueOf throws on an unknown or empty name, which handle turns into a 400.
            postApi("/api/server") { call -> Stack.setServer(ServerType.valueOf(body(call).optString("server"))); ok(call) }

            postApi("/api/sites") { call ->
                val b = body(call)
                Stack.createSite(
                    b.optString("name"),
                    b.optInt("port"),
                    ServerType.valueOf(b.optString("server")),
                    b.optBoolean("internal"),
                    b.optBoolean("echo"),
                    b.optBoolean("cache", true),
                    b.optInt("quotaGb"),
                    b.optString("repo").takeIf(String::isNotBlank)
                )
                ok(call)
            }
            postApi("/api/sites/{site}") { call ->
                val b = body(call)
                val s = site(call.parameters["site"])
                // Only fields present in the body are applied; a blank php or command is passed on
                // as null.
                if (b.has("quotaGb")) Stack.setQuota(s, b.optInt("quotaGb"))
                if (b.has("php")) Stack.rebuildSite(s, b.optString("php").takeIf(String::isNotBlank))
                if (b.has("command")) Stack.setSiteCommand(s, b.optString("command").takeIf(String::isNotBlank))
                ok(call)
            }
            deleteApi("/api/sites/{site}") { call -> Stack.deleteSite(site(call.parameters["site"])); ok(call) }
            postApi("/api/sites/{site}/ftp") { call -> val b = body(call); Stack.setFtp(site(call.parameters["site"]), b.optBoolean("on"), b.optString("password")); ok(call) }
            postApi("/api/sites/{site}/database") { call ->
                val b = body(call)
                Stack.setDatabase(site(call.parameters["site"]), b.optBoolean("on"), b.optBoolean("import"), b.optString("query"))
                ok(call)
            }
            postApi("/api/sites/{site}/tunnel") { call -> val b = body(call); Stack.setTunnel(site(call.parameters["site"]), b.optBoolean("on")); ok(call) }
            postApi("/api/sites/{site}/admin-local") { call -> val b = body(call); Stack.setAdminLocal(site(call.parameters["site"]), b.optBoolean("on")); ok(call) }
            postApi("/api/sites/{site}/repo") { call ->
                val b = body(call)
                Stack.setRepo(
                    site(call.parameters["site"]),
                    b.optString("repo").takeIf(String::isNotBlank),
                    b.optString("branch").takeIf(String::isNotBlank)
                )
                ok(call)
            }
            postApi("/api/sites/{site}/deploy") { call -> val b = body(call); Stack.deployFiles(site(call.parameters["site"]), b.optString("files")); ok(call) }
            postApi("/api/sites/{site}/dependencies") { call ->
                Stack.installDependencies(site(call.parameters["site"]))
                ok(call)
            }
            postApi("/api/sites/{site}/restart") { call ->
                val b = body(call)
                val s = site(call.parameters["site"])
                // Any other target, including a missing one, restarts the site itself.
                when (b.optString("target")) {
                    "tunnel" -> Stack.restartTunnel(s.name)
                    "admin" -> Stack.restartDbAdmin(s.name)
                    else -> Stack.restartSite(s)
                }
                ok(call)
            }
            // Log endpoints return the log text itself, not JSON.
            getApi("/api/sites/{site}/log") { call ->
                call.respondText(Stack.siteLog(site(call.parameters["site"])), ContentType.Text.Plain)
            }
            getApi("/api/services/{name}/log") { call ->
                call.respondText(Stack.serviceLog(call.parameters["name"].orEmpty()), ContentType.Text.Plain)
            }
            postApi("/api/sites/{site}/cache") { call ->
                val b = body(call)
                val s = site(call.parameters["site"])
                // profile takes precedence over on. Without either field, on defaults to true, so
                // an empty object turns the cache on.
                if (b.has("profile")) Stack.setCacheProfile(s, b.optString("profile"))
                else Stack.setCache(s, b.optBoolean("on", true))
                ok(call)
            }
            postApi("/api/sites/{site}/quota") { call -> val b = body(call); Stack.setQuota(site(call.parameters["site"]), b.optInt("gb")); ok(call) }

            postApi("/api/bandwidth") { call ->
                val b = body(call)
                // Without mbps the current limit is passed back unchanged.
                Stack.setBandwidth(if (b.has("mbps")) b.optInt("mbps") else Stack.state.value.bandwidthMbps)
                ok(call)
            }
            postApi("/api/backups") { call -> Stack.backup(site(body(call).optString("site"))); ok(call) }
            postApi("/api/backups/restore") { call -> val b = body(call); Stack.restore(b.optString("id"), b.optString("as")); ok(call) }
            postApi("/api/backups/auto") { call -> val b = body(call); Stack.setAutoBackup(b.optDouble("days")); ok(call) }
            postApi("/api/backups/place") { call -> val b = body(call); Stack.setBackupPlace(b.optString("place").takeIf(String::isNotBlank)); ok(call) }

            postApi("/api/mail") { call ->
                val b = body(call)
                // The mode changes only when given, but the relay is always replaced. A blank
                // password keeps the stored one, because stateJson never sends it to the page. The
                // port defaults to 587.
                if (b.has("mode")) Stack.setMailMode(MailMode.valueOf(b.optString("mode")))
                Stack.setMailRelay(
                    MailRelay(
                        host = b.optString("host"),
                        port = b.optInt("port", 587),
                        starttls = b.optBoolean("starttls"),
                        user = b.optString("user"),
                        password = b.optString("password").ifBlank { Stack.state.value.mail.relayPassword },
                        from = b.optString("from")
                    )
                )
                ok(call)
            }
            postApi("/api/mail/secret") { call ->
                val b = body(call)
                // The two flags are independent, and both can rotate in one call.
                if (b.optBoolean("rotate")) Stack.rotateMailAdminSecret()
                if (b.optBoolean("rotateKeys")) Stack.rotateMailKeys()
                ok(call)
            }
            postApi("/api/mail/mailboxes") { call ->
                val b = body(call)
                val m = Stack.addMailbox(b.optString("address"), b.optString("password"))
                json(call, JSONObject().put("ok", true).put("id", m.id), HttpStatusCode.OK)
            }
            postApi("/api/mail/mailboxes/{id}/password") { call ->
                val b = body(call)
                Stack.setMailboxPassword(call.parameters["id"].orEmpty(), b.optString("password")); ok(call)
            }
            deleteApi("/api/mail/mailboxes/{id}") { call -> Stack.deleteMailbox(call.parameters["id"].orEmpty()); ok(call) }
            postApi("/api/mail/test") { call -> val b = body(call); Stack.testMail(b.optString("to")); ok(call) }
            getApi("/api/mail/worker") { call -> call.respondText(workerScript()) }
            getApi("/api/phpini") { call -> call.respondText(Stack.phpIni(), ContentType.Text.Plain) }
            // validatePhpIni returns null when the text is valid. org.json drops a key put with a
            // null value, so a valid check answers {"ok":true} with no error key.
            postApi("/api/phpini/check") { call -> val v = Stack.validatePhpIni(body(call).optString("ini")); json(call, JSONObject().put("ok", v == null).put("error", v)) }
            putApi("/api/phpini") { call -> val b = body(call); Stack.setPhpIni(b.optString("ini")); ok(call) }

            postApi("/api/addons/{name}/install") { call -> Stack.installAddon(call.parameters["name"].orEmpty(), body(call).optBoolean("force")); ok(call) }
            deleteApi("/api/addons/{name}") { call -> Stack.deleteAddon(call.parameters["name"].orEmpty()); ok(call) }
            deleteApi("/api/backups/{id}") { call -> Stack.deleteBackup(call.parameters["id"].orEmpty()); ok(call) }

            postApi("/api/sites/{site}/wordpress") { call ->
                val b = body(call)
                Stack.addWordpress(
                    site(call.parameters["site"]), b.optString("language"), b.optString("dbName"),
                    b.optString("username"), b.optString("email"), b.optString("password").ifBlank { null }
                )
                ok(call)
            }
            deleteApi("/api/sites/{site}/wordpress") { call -> Stack.removeWordpress(site(call.parameters["site"])); ok(call) }
            postApi("/api/sites/{site}/wordpress/login") { call ->
                json(call, JSONObject().put("url", Stack.wordpressLoginUrl(site(call.parameters["site"]))))
            }
            postApi("/api/databases") { call ->
                val b = body(call)
                Stack.createDatabase(b.optString("name"), engine(b.optString("engine")), b.optString("password"))
                ok(call)
            }
            postApi("/api/dbadmin") { call -> val b = body(call); Stack.setDbAdmin(b.optBoolean("on"), b.optString("server")); ok(call) }
            postApi("/api/dbadmin/login") { call -> json(call, JSONObject().put("url", Stack.dbAdminLoginUrl())) }
            postApi("/api/tunnel") { call -> val b = body(call); Stack.setCloudflareTunnel(b.optString("token").takeIf { it.isNotBlank() }); ok(call) }
            postApi("/api/cloudflare/login") { call ->
                val b = body(call)
                if (Tunnel.saveLoginCert(ctx, b.optString("data"), b.optString("expectedId")))
                    ok(call)
                else json(call, JSONObject().put("error", tr(R.string.wa_cf_cert_fail)),
                    HttpStatusCode.BadGateway)
            }
            postApi("/api/cloudflare/logout") { call -> Tunnel.clearLoginCert(ctx); ok(call) }
            postApi("/api/autostart") { call ->
                val b = body(call)
                Settings.setAutostart(ctx, b.optBoolean("on"))
                KeepAlive.reapply(ctx)
                ok(call)
            }
            deleteApi("/api/databases/{engine}/{name}") { call ->
                val name = call.parameters["name"].orEmpty()
                Stack.deleteDatabase(engine(call.parameters["engine"].orEmpty()), name)
                ok(call)
            }

            postApi("/api/cron") { call -> val b = body(call); Stack.addCron(b.optString("site"), b.optString("schedule"), b.optString("command")); ok(call) }
            postApi("/api/cron/{id}") { call ->
                val b = body(call)
                val id = call.parameters["id"].orEmpty()
                // When enabled is present only the flag changes, and schedule and command are
                // ignored.
                if (b.has("enabled")) Stack.setCronEnabled(id, b.optBoolean("enabled"))
                else Stack.updateCron(id, b.optString("schedule"), b.optString("command"))
                ok(call)
            }
            deleteApi("/api/cron/{id}") { call -> Stack.deleteCron(call.parameters["id"].orEmpty()); ok(call) }

            getApi("/api/files/{site}") { call ->
                val p = query(call, "path")
                json(call, JSONObject().put("path", p).put("entries", JSONArray(Stack.list(siteFiles(call), p))))
            }
            postApi("/api/files/{site}/op") { call ->
                val b = body(call)
                val f = siteFiles(call)
                Stack.fileOp(
                    f,
                    b.optString("op"),
                    b.optString("path"),
                    b.optString("target").ifBlank { null },
                    b.optString("name").ifBlank { null }
                )
                ok(call)
            }
            getApi("/api/files/{site}/text") { call ->
                json(call, JSONObject().put("text", Stack.readText(siteFiles(call), query(call, "path"))))
            }
            putApi("/api/files/{site}/text") { call -> val b = body(call); Stack.writeText(siteFiles(call), b.optString("path"), b.optString("text")); ok(call) }

            // Upload and download stream the raw file body instead of JSON.
            putApi("/api/files/{site}/upload") { call ->
                val f = siteFiles(call)
                val p = query(call, "path")
                // The body is streamed straight to the file instead of being read into memory. A
                // false result answers 400.
                val ok = Stack.uploadFile(f, p, call.receiveChannel().toInputStream(), call.request.header("X-File-Name"))
                json(call, JSONObject().put("ok", ok), if (ok) HttpStatusCode.OK else HttpStatusCode.BadRequest)
            }
            getApi("/api/files/{site}/download") { call ->
                val f = siteFiles(call)
                val p = query(call, "path")
                val name = Stack.downloadName(f, p)
                val size = Stack.downloadSize(f, p)
                // A null size means nothing can be downloaded at that path; 404 is sent before any
                // download header is set.
                if (size == null) {
                    call.respond(HttpStatusCode.NotFound)
                    return@getApi
                }
                // RFC 5987: a plain ASCII filename plus the UTF-8 encoded one.
                val ascii = name.map { if (it.code in 0x20..0x7E) it else '_' }.joinToString("")
                // URLEncoder writes a space as '+', which filename* would not read as a space, so
                // it is turned into %20.
                val utf8 = java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20")
                call.response.header(
                    HttpHeaders.ContentDisposition,
                    "attachment; filename=\"$ascii\"; filename*=UTF-8''$utf8",
                )
                call.response.header(HttpHeaders.CacheControl, "no-store")
                call.respond(object : OutgoingContent.ReadChannelContent() {
                    override val contentType = ContentType.Application.OctetStream
                    // The length comes from downloadSize, and the stream is opened only when the
                    // body is written.
                    override val contentLength: Long = size
                    override fun readFrom() = Stack.downloadStream(f, p)!!.toByteReadChannel()
                })
            }
        }
    }

    /**
     * A missing name, or one matching no site, answers 400 through handle.
     */
    private fun site(name: String?) =
        Stack.state.value.sites.find { it.name == name } ?: throw BadRequest(tr(R.string.err_site_not_found))

    private fun siteFiles(call: ApplicationCall) = SiteFiles(Stack.siteFolder(site(call.parameters["site"])))

    private fun engine(value: String) =
        runCatching { DbEngine.valueOf(value) }.getOrElse { throw BadRequest(tr(R.string.err_db_engine)) }

    private fun stateJson(): JSONObject {
        val s = Stack.state.value
        return JSONObject()
            .put("installed", s.installed)
            .put("running", s.running)
            .put("busy", s.busy ?: JSONObject.NULL)
            .put("error", s.error ?: JSONObject.NULL)
            .put("log", JSONArray(s.log.takeLast(40)))
            .put("cronLog", s.cronLog)
            .put("services", JSONObject(s.services))
            .put("usage", s.usage?.let {
                JSONObject()
                    .put("cpu", it.cpu?.toDouble() ?: JSONObject.NULL)
                    .put("serverRam", it.serverRam).put("phoneRamTotal", it.phoneRamTotal)
                    .put("phoneRamUsed", it.phoneRamUsed).put("ramByService", JSONObject(it.ramByService))
                    .put("rx", it.rxPerSecond ?: JSONObject.NULL)
                    .put("tx", it.txPerSecond ?: JSONObject.NULL)
            } ?: JSONObject.NULL)
            .put("available", JSONArray(s.available.map { it.name }))
            .put("nextPort", Stack.nextPort())
            .put("fileAccess", Stack.hasFileAccess())
            .put("features", JSONObject()
                .put("apache", true).put("cron", true).put("wordpress", true).put("tunnel", true))
            .put("bandwidthMbps", s.bandwidthMbps)
            .put("internetMonth", s.traffic.internetMonth.total)
            .put("autoBackup", s.autoBackup)
            .put("backupPlace", s.backupPlace)
            .put("addonsFolder", Stack.addonsFolder().path)
            .put("mail", s.mail.toJson().apply {
                // Secrets never leave the device; the panel only learns whether a relay password is set.
                remove("relayPassword")
                remove("adminSecret")
                remove("desKey")
                put("relayPasswordSet", s.mail.relayPassword.isNotEmpty())
                put("installed", s.mailInstalled)
                put("smtpPort", 1025)
                put("webmailPort", 8102)
                put("inboundPort", 8026)
                put("mailboxes", JSONArray(s.mailboxes.map { JSONObject().put("id", it.id).put("address", it.address) }))
            })
            .put("addons", JSONArray(s.addons.map {
                JSONObject()
                    .put("name", it.name).put("label", it.label).put("version", it.version)
                    .put("file", it.file).put("size", it.size)
                    .put("installed", it.installed ?: JSONObject.NULL)
                    .put("fileFound", it.fileFound).put("inUse", it.inUse)
            }))
            .put("keepAlive", JSONObject()
                .put("autostart", Settings.autostart(ctx))
                .put("battery", (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .isIgnoringBatteryOptimizations(ctx.packageName))
                .put("xiaomi", KeepAlive.isXiaomi())
                .put("miuiAutostart", (if (KeepAlive.isXiaomi()) KeepAlive.miuiAutostart(ctx) else null) ?: JSONObject.NULL))
            .put("traffic", JSONObject()
                .put("total", s.traffic.total.periodsJson())
                .put("sites", JSONObject(s.traffic.sites.mapValues { it.value.periodsJson() }))
                .put("totalDaily", s.traffic.totalDaily.dailyJson())
                .put("sitesDaily", JSONObject(s.traffic.sitesDaily.mapValues { it.value.dailyJson() })))
            .apply {
                put("backupTargets", JSONArray(s.backupTargets.map { (place, path) ->
                    JSONObject().put("place", place).put("path", path)
                }))
                put("backups", JSONArray(s.backups.map { b ->
                    JSONObject().put("id", b.id).put("site", b.site).put("size", b.size)
                        .put("db", b.hasDatabase)
                        .put("places", JSONArray(b.places))
                        .put("full", b.full)
                        .put("base", b.base ?: JSONObject.NULL)
                        .put("dependents", b.dependents)
                }))
            }
            .put("dbPort", DbEngine.MARIADB.port)
            .put("dbAdmin", s.dbAdmin)
            .put("dbAdminPort", 8101)
            .put("dbAdminServer", s.dbAdminServer ?: JSONObject.NULL)
            .put("sharedPath", Stack.sitesPath())
            .put("version", runCatching {
                // If the package info cannot be read, the version is sent as JSON null instead of
                // failing the whole state.
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
            }.getOrNull() ?: JSONObject.NULL)
            .put("namedTunnel", s.namedTunnel ?: JSONObject.NULL)
            .put("namedTunnelError", s.namedTunnelError ?: JSONObject.NULL)
            .put("namedTunnelId", s.namedTunnelId ?: JSONObject.NULL)
            .put("cloudflareLoggedIn", s.cloudflareLoggedIn)
            .put("cloudflareLoginUrl", s.cloudflareLoginUrl ?: JSONObject.NULL)
            .put("sftpPort", 2223)
            .put("sites", JSONArray(s.sites.map {
                JSONObject()
                    .put("name", it.name).put("port", it.port).put("server", it.server.name)
                    .put("serverLabel", it.server.label).put("php", it.php).put("internal", it.internal)
                    .put("path", Stack.sitePath(it)).put("ftp", it.ftp)
                    .put("ftpPassword", it.ftpPassword ?: JSONObject.NULL)
                    .put("dbName", it.dbName ?: JSONObject.NULL).put("dbEngine", it.dbEngine.name)
                    .put("wordpress", it.name in s.wordpress).put("tunnel", it.tunnel)
                    .put("tunnelUrl", s.tunnels[it.name] ?: JSONObject.NULL)
                    .put("domains", JSONArray(s.domains[it.name].orEmpty()))
                    .put("app", it.server.app)
                    .put("appRunning", s.apps[it.name] ?: false)
                    .put("command", it.startCommand)
                    .put("cache", it.cache)
                    // The page cache is offered only for nginx sites that serve PHP.
                    .put("cacheAvailable", it.servesPhp && it.server == ServerType.NGINX)
                    .put("liteSpeed", it.server == ServerType.LITESPEED)
                    .put("id", it.id).put("folder", it.folderName)
                    .put("adminLocal", it.adminLocal)
                    .put("quotaGb", it.quotaGb).put("quotaReached", it.name in s.quotaReached)
                    .put("stopped", it.stopped)
                    .put("internetMonth", s.traffic.internetMonthBySite[it.name]?.total ?: 0L)
                    .put("repo", it.repo ?: JSONObject.NULL)
                    .put("branch", it.branch ?: JSONObject.NULL)
            }))
            .put("databases", JSONArray(s.databases.map { it.dbJson() }))
            .put("cron", JSONArray(s.cron.map {
                JSONObject().put("id", it.id).put("schedule", it.schedule).put("command", it.command)
                    .put("enabled", it.enabled)
            }))
    }

    /** Each period as an [rx, tx] pair of byte counts. */
    private fun TrafficPeriods.periodsJson() = JSONObject().apply {
        listOf("today" to today, "week" to week, "month" to month, "all" to all)
            .forEach { (key, p) -> put(key, JSONArray(listOf(p.rx, p.tx))) }
    }

    /** One [date, rx, tx] row per day. */
    private fun List<Pair<String, Bytes>>.dailyJson() = JSONArray(map { (day, b) ->
        JSONArray(listOf(day, b.rx, b.tx))
    })

    private fun Database.dbJson() = JSONObject()
        .put("name", name).put("engine", engine.name).put("label", engine.label)
        .put("host", engine.host).put("port", engine.port)
        .put("password", password ?: JSONObject.NULL)

    companion object {
        const val PORT = 8100

        /** Prefix of the pairing QR code, followed by the pairing id. */
        const val PAIR_URI = "panelhost://pair?id="

        private const val COOKIE = "wbpanel_session"

        // Non-GET API calls must carry this header with the value "wbpanel".
        private const val CSRF_HEADER = "X-Requested-With"

        // Upper bound on open pairings; once it is passed, the oldest one is dropped.
        private const val MAX_PAIRINGS = 30

        // A pairing stays open for two minutes.
        private const val PAIRING_MS = 120_000L

        /** The pairing id behind a scanned code, or null when it is not a pairing code. */
        fun pairingId(scanned: String): String? =
            scanned.removePrefix(PAIR_URI).takeIf {
                // Both checks are needed because removePrefix leaves the text unchanged when the
                // prefix is missing. A bare 32-hex string, or one with uppercase digits, gives
                // null, while PAIR_URI followed by 32 lowercase hex digits gives those digits.
                scanned.startsWith(PAIR_URI) && Regex("[0-9a-f]{32}").matches(it)
            }
    }
}
