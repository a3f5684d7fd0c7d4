/*
 * Runs an embedded CIO HTTP server on all interfaces that serves the browser admin page, its
 * scripts and fonts, and a JSON API over the shared Stack state. A browser gets in either through
 * the password login or by QR pairing, where it opens a pairing, the phone approves that id, and
 * the browser's next poll is given a session cookie. Every request first passes an interceptor
 * that normalises the path and enforces the session and CSRF-header rules. Only then does routing
 * dispatch it to a handler, most of which run inside handle so any exception becomes a 400 JSON
 * error. Sessions and pairings live only in memory and are wiped by stop, so restarting the server
 * logs every browser out.
 */
package dev.gna.wbpanel.webadmin

import android.content.Context
import android.os.PowerManager
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.hosting.Bytes
import dev.gna.wbpanel.hosting.Database
import dev.gna.wbpanel.hosting.DbEngine
import dev.gna.wbpanel.hosting.Features
import dev.gna.wbpanel.hosting.FileServers
import dev.gna.wbpanel.hosting.Mail
import dev.gna.wbpanel.hosting.ServerType
import dev.gna.wbpanel.hosting.Site
import dev.gna.wbpanel.hosting.SiteFiles
import dev.gna.wbpanel.hosting.Stack
import dev.gna.wbpanel.hosting.TrafficPeriods
import dev.gna.wbpanel.service.KeepAlive
import dev.gna.wbpanel.tr
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.decodeURLPart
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
class WebAdmin(internal val ctx: Context) {

    /**
     * Thrown for bad client input; handle turns its message into the error field of a 400 JSON
     * answer.
     */
    internal class BadRequest(message: String) : Exception(message)

    /** A browser waiting to be let in, keyed by the id in its QR code. Whether it
     *  gets in is decided on the phone through [approvePairing]. */
    internal class Pairing(val ip: String, val expires: Long) {
        /**
         * Written from the phone side through approvePairing and read by the HTTP handlers that
         * poll the pairing, hence volatile.
         */
        @Volatile var approved = false
    }

    /**
     * Non-null exactly while the server runs; start and stop are synchronized so two calls cannot
     * both create or stop an engine.
     */
    private var server: ApplicationEngine? = null

    /** Session tokens, kept in memory only. */
    internal val sessions: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Open pairings, kept in memory only. */
    internal val pairings = ConcurrentHashMap<String, Pairing>()

    /**
     * Expired pairings are pruned on every lookup, so no timer is needed to drop them. A pairing
     * is still valid when expires equals the current time, because only expires < now is removed.
     * A null id still prunes, then returns null.
     */
    internal fun pairing(id: String?): Pairing? {
        val now = System.currentTimeMillis()
        pairings.entries.removeIf { it.value.expires < now }
        return id?.let { pairings[it] }
    }

    /** The address waiting on this code, until it has been approved. */
    fun pendingPairing(id: String): String? = pairing(id)?.takeIf { !it.approved }?.ip

    /** Lets a pending browser in; called from the on-device admin panel. */
    fun approvePairing(id: String): Boolean {
        val p = pairing(id) ?: return false
        p.approved = true
        return true
    }

    /**
     * Each byte becomes two lowercase hex digits, so randomToken(32) yields 64 characters;
     * negative bytes still format as two digits, for example -1 becomes ff.
     */
    internal fun randomToken(bytes: Int): String =
        ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /**
     * HttpOnly hides the token from page scripts, SameSite=Strict makes the browser withhold it on
     * cross-site requests, and Path=/ sends it to every route. With no Max-Age or Expires it is a
     * browser-session cookie. The server-side token stays valid until logoutAll or stop clears the
     * set.
     */
    internal fun startSession(call: ApplicationCall) {
        val token = randomToken(32)
        sessions.add(token)
        call.response.header(HttpHeaders.SetCookie, "$COOKIE=$token; Path=/; HttpOnly; SameSite=Strict")
    }

    /**
     * Reads server without the lock, so it reports the state of the latest completed start or
     * stop.
     */
    val running: Boolean get() = server != null

    @Synchronized
    fun start() {
        // A second start while running is a no-op rather than a second bind of PORT.
        if (server != null) return
        server = embeddedServer(CIO, port = PORT, host = "0.0.0.0") { module() }.start(false)
    }

    @Synchronized
    fun stop() {
        // Allows 300 ms of grace for in-flight calls and forces shutdown after 1,000 ms.
        server?.stop(300, 1_000)
        server = null
        // Clearing both sets means a later start requires every browser to log in or pair again.
        sessions.clear()
        pairings.clear()
    }

    /**
     * Drops every session token, but open pairings are left alone.
     */
    fun logoutAll() {
        sessions.clear()
    }

    /**
     * A missing cookie gives null, and null == true is false, so requests without a cookie are
     * treated as unauthenticated.
     */
    private fun authed(call: ApplicationCall): Boolean =
        call.request.cookies[COOKIE]?.let { it in sessions } == true

    /**
     * Serialises JSONObject or JSONArray through toString; status defaults to 200 and handlers
     * pass another code for failures.
     */
    internal suspend fun json(call: ApplicationCall, body: Any, status: HttpStatusCode = HttpStatusCode.OK) {
        call.respondText(body.toString(), ContentType.Application.Json, status)
    }

    internal suspend fun ok(call: ApplicationCall) = json(call, JSONObject().put("ok", true))

    /**
     * Any failure to read or parse the body, including a JSON array instead of an object, is
     * reported as the translated bad-request message.
     */
    internal suspend fun body(call: ApplicationCall): JSONObject = runCatching {
        JSONObject(call.receiveText())
    }.getOrElse { throw BadRequest(tr(R.string.err_bad_request)) }

    /**
     * A missing parameter reads as an empty string, so callers cannot tell it apart from an empty
     * value.
     */
    internal fun query(call: ApplicationCall, name: String): String = call.request.queryParameters[name] ?: ""

    internal suspend fun asset(call: ApplicationCall, path: String, type: ContentType) {
        // The file is read from the app's bundled assets under webadmin/ on the IO dispatcher so
        // the blocking read does not stall a server coroutine.
        val bytes = withContext(Dispatchers.IO) { ctx.assets.open("webadmin/$path").use { it.readBytes() } }
        // no-cache makes the browser revalidate each time, so a new app build's assets are picked
        // up without a hard reload.
        call.response.header(HttpHeaders.CacheControl, "no-cache")
        call.respondBytes(bytes, type)
    }

    /** Runs an API handler and answers its failures with 400 and an error message. */
    private suspend fun handle(call: ApplicationCall, block: suspend () -> Unit) {
        // BadRequest is caught before the general Exception, so its translated message is sent as
        // is. Any other exception sends its own message, or the generic op_failed text when it has
        // none. Both cases answer 400.
        try {
            block()
        } catch (e: BadRequest) {
            json(call, JSONObject().put("error", e.message), HttpStatusCode.BadRequest)
        } catch (e: Exception) {
            json(call, JSONObject().put("error", e.message ?: tr(R.string.op_failed)), HttpStatusCode.BadRequest)
        }
    }

    /**
     * These wrappers route exceptions through handle; routes registered with plain get or post,
     * such as login, pairing and static files, are not wrapped.
     */
    private fun Route.getApi(path: String, block: suspend (ApplicationCall) -> Unit): Route =
        get(path) { handle(call) { block(call) } }

    private fun Route.postApi(path: String, block: suspend (ApplicationCall) -> Unit): Route =
        post(path) { handle(call) { block(call) } }

    private fun Route.putApi(path: String, block: suspend (ApplicationCall) -> Unit): Route =
        put(path) { handle(call) { block(call) } }

    private fun Route.deleteApi(path: String, block: suspend (ApplicationCall) -> Unit): Route =
        delete(path) { handle(call) { block(call) } }

    /**
     * Called by embeddedServer for each start, so the interceptor and routes are installed fresh
     * on every new engine.
     */
    private fun Application.module() {
        // Everything outside /api/, plus login and pairing, is open. The rest needs a
        // session, and every non-GET call also needs the CSRF header, which a
        // cross-site form cannot set.
        intercept(ApplicationCallPipeline.Plugins) {
            // The path as routing reads it, with empty segments dropped and each one decoded, so
            // "//api/state" and "/%61pi/state" are checked as "/api/state".
            val p = call.request.path().split('/').filter { it.isNotEmpty() }
                .joinToString("/", "/") { it.decodeURLPart() }
            // The open routes pass through untouched. For example "/app.js", "/api/login" and
            // "/api/pair/{id}/qr.svg" all return here before any check.
            if (!p.startsWith("/api/") || p == "/api/login" || p.startsWith("/api/pair")) return@intercept
            // Authentication is checked before the header, so an unauthenticated POST gets 401,
            // not 403. finish() stops the pipeline; without it routing would still run the handler
            // after the error was sent.
            when {
                !authed(call) -> { call.respond(HttpStatusCode.Unauthorized); finish() }
                call.request.httpMethod != HttpMethod.Get &&
                    call.request.header(CSRF_HEADER) != "wbpanel" -> { call.respond(HttpStatusCode.Forbidden); finish() }
            }
        }

        // Routes are matched after the interceptor above, so every handler below /api/ except
        // login and pairing already has a valid session.
        routing {
            get("/") { serveIndexPage(this) }
            get("/i18n.js") { serveI18nScript(this) }
            get("/app.js") { serveAppJs(this) }
            get("/app.css") { sendAppCss(this) }
            get("/fonts/{name}") { serveFont(call) }

            // A new PasswordLogin is built per request and given this pipeline context; it is not
            // wrapped in handle.
            post("/api/login") { PasswordLogin(this@WebAdmin)(this, Unit) }

            // Pairing by QR code: the browser opens a pairing and shows its id as a QR,
            // the phone scans it and approves, and the next poll gets the session.
            post("/api/pair") { createPairing(this) }
            get("/api/pair/{id}") { pairStatus(this) }
            get("/api/pair/{id}/qr.svg") { pairQrCode(this) }
            // Logout is itself a non-GET /api/ call, so it needs both the session cookie and the
            // CSRF header.
            postApi("/api/logout") { call -> logoutSession(call) }

            getApi("/api/state") { call -> serveStateJson(call) }
            postApi("/api/clear-error") { call -> clearErrorAndOk(call) }
            // The install is refused while Stack reports another operation in progress, that is
            // while busy is non-null.
            postApi("/api/install") { call ->
                if (Stack.state.value.busy != null) throw BadRequest(tr(R.string.err_other_operation))
                Stack.install(); ok(call)
            }
            // From here on, the handlers read their input through body, query or the path
            // parameters.
            postApi("/api/server") { call -> startOrStopServer(call) }

            postApi("/api/sites") { call -> saveNewSite(call) }
            postApi("/api/sites/{site}") { call -> updateSite(call) }
            deleteApi("/api/sites/{site}") { call -> removeSite(call) }
            postApi("/api/sites/{site}/ftp") { call -> setFtp(call) }
            postApi("/api/sites/{site}/database") { call -> createSiteDatabase(call) }
            postApi("/api/sites/{site}/tunnel") { call -> setTunnelEnabled(call) }
            postApi("/api/sites/{site}/admin-local") { call -> setAdminLocalEnabled(call) }
            postApi("/api/sites/{site}/repo") { call -> setRepo(call) }
            postApi("/api/sites/{site}/deploy") { call -> deploySite(call) }
            postApi("/api/sites/{site}/dependencies") { call -> installSiteDependencies(call) }
            postApi("/api/sites/{site}/restart") { call -> restartSiteApp(call) }
            // Log endpoints return the log text itself, not JSON.
            getApi("/api/sites/{site}/log") { call -> respondSiteAppLog(call) }
            getApi("/api/services/{name}/log") { call -> respondServiceLog(call) }
            postApi("/api/sites/{site}/cache") { call -> applyCacheSettings(call) }
            postApi("/api/sites/{site}/quota") { call -> applySiteQuota(call) }

            postApi("/api/bandwidth") { call -> applyBandwidthLimit(call) }
            postApi("/api/backups") { call -> backupSite(call) }
            postApi("/api/backups/restore") { call -> restoreBackupSite(call) }
            postApi("/api/backups/auto") { call -> setAutoBackup(call) }
            postApi("/api/backups/place") { call -> setBackupPlace(call) }

            postApi("/api/mail") { call -> updateMail(call) }
            postApi("/api/mail/secret") { call -> newMailSecret(call) }
            postApi("/api/mail/mailboxes") { call -> createMailbox(call) }
            postApi("/api/mail/mailboxes/{id}/password") { call -> setMailboxPassword(call) }
            deleteApi("/api/mail/mailboxes/{id}") { call -> deleteMailbox(call) }
            postApi("/api/mail/test") { call -> sendTestMail(call) }
            getApi("/api/mail/worker") { call -> sendWorker(call) }
            getApi("/api/phpini") { call -> phpIniHandler(call) }
            postApi("/api/phpini/check") { call -> phpIniCheckHandler(call) }
            putApi("/api/phpini") { call -> phpIniSaveHandler(call) }

            postApi("/api/addons/{name}/install") { call -> installAddon(call) }
            deleteApi("/api/addons/{name}") { call -> removeAddon(call) }
            deleteApi("/api/backups/{id}") { call -> deleteBackup(call) }

            postApi("/api/sites/{site}/wordpress") { call -> installWordPressHandler(call) }
            deleteApi("/api/sites/{site}/wordpress") { call -> uninstallWordPressHandler(call) }
            postApi("/api/sites/{site}/wordpress/login") { call -> wordPressLogin(call) }
            postApi("/api/databases") { call -> createDatabase(call) }
            postApi("/api/dbadmin") { call -> setDbAdmin(call) }
            postApi("/api/dbadmin/login") { call -> dbAdminLogin(call) }
            postApi("/api/tunnel") { call -> saveTunnelToken(call) }
            postApi("/api/cloudflare/start") { call -> startCloudflareLogin(call) }
            // A rejected certificate is answered 502 with the translated failure text instead of
            // the 400 that handle would give.
            postApi("/api/cloudflare/login") { call ->
                val b = body(call)
                if (Tunnel.saveLoginCert(ctx, b.optString("data"), b.optString("expectedId"))) {
                    // Refreshing right after the save lets the next state poll show the new login
                    // status.
                    Stack.refresh()
                    ok(call)
                }
                else json(call, JSONObject().put("error", tr(R.string.wa_cf_cert_fail)),
                    HttpStatusCode.BadGateway)
            }
            postApi("/api/cloudflare/logout") { call -> cloudflareLogout(call) }
            // A missing "enabled" field reads as false through optBoolean, so an empty body turns
            // autostart off.
            postApi("/api/autostart") { call ->
                val b = body(call)
                Settings.setAutostart(ctx, b.optBoolean("enabled"))
                // The stored setting alone does not change the keep-alive behaviour; reapply is
                // what acts on it.
                KeepAlive.reapply(ctx)
                ok(call)
            }
            deleteApi("/api/databases/{engine}/{name}") { call -> dropDatabase(call) }

            postApi("/api/cron") { call -> addCron(call) }
            // A new handler object is built per request around this WebAdmin, as with the delete
            // route below.
            postApi("/api/cron/{id}") { call -> CronToggle(this@WebAdmin)(call) }
            deleteApi("/api/cron/{id}") { call -> CronRemove(this@WebAdmin)(call) }

            // These file routes locate the site from the {site} path parameter, which siteFiles
            // resolves.
            getApi("/api/files/{site}") { call -> listFiles(this@WebAdmin, call) }
            postApi("/api/files/{site}/op") { call -> fileAction(this@WebAdmin, call) }
            getApi("/api/files/{site}/text") { call -> readFile(this@WebAdmin, call) }
            putApi("/api/files/{site}/text") { call -> importText(call) }
            // Upload and download stream the raw file body instead of JSON.
            putApi("/api/files/{site}/upload") { call -> importStream(call) }
            getApi("/api/files/{site}/download") { call -> exportFile(call) }
        }
    }

    /**
     * Resolves against the current state snapshot. An unknown name becomes a BadRequest, so
     * callers get a 400 with the site-not-found text.
     */
    internal fun site(name: String?) =
        Stack.state.value.sites.find { it.name == name } ?: throw BadRequest(tr(R.string.err_site_not_found))

    /**
     * Ties the {site} path parameter to that site's folder on disk.
     */
    internal fun siteFiles(call: ApplicationCall) = SiteFiles(Stack.siteFolder(site(call.parameters["site"])))

    /**
     * valueOf is case-sensitive and needs the exact constant name, so "MARIADB" resolves while
     * "mariadb" becomes the translated engine error.
     */
    internal fun engine(value: String) =
        runCatching { DbEngine.valueOf(value) }.getOrElse { throw BadRequest(tr(R.string.err_db_engine)) }

    /**
     * Reads Stack.state once into s, so every field of one answer comes from the same snapshot.
     * Nullable values are put as JSONObject.NULL because org.json drops a key when put with null,
     * and the panel expects the key to be present.
     */
    internal fun stateJson(): JSONObject {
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
                // Usage is sent as a nested object only when the snapshot has usage; otherwise the
                // whole field is null.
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
                .put("apache", Features.APACHE).put("cron", Features.CRON).put("wordpress", Features.WORDPRESS).put("tunnel", Features.TUNNEL))
            .put("bandwidthMbps", s.bandwidthMbps)
            .put("internetMonth", s.traffic.internetMonth.total)
            .put("autoBackup", s.autoBackup)
            .put("backupPlace", s.backupPlace)
            .put("addonsFolder", Stack.addonsFolder().path)
            .put("mail", s.mail.toJson().apply {
                // Secrets never leave the device; the panel only learns whether a relay password is set.
                remove("relayPassword")
                // Removing these three keys after toJson keeps their values out of the response
                // entirely, not merely blanked.
                remove("adminSecret")
                remove("desKey")
                // A flag stands in for the relay password, so the panel can show whether one is
                // set without seeing it.
                put("relayPasswordSet", s.mail.relayPassword.isNotEmpty())
                put("installed", s.mailInstalled)
                put("smtpPort", Mail.SMTP_PORT)
                put("webmailPort", Mail.WEBMAIL_PORT)
                put("inboundPort", Mail.INBOUND_PORT)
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
                // Each backup target pair is destructured into its place and path.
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
            .put("dbAdminPort", Site.DB_ADMIN_PORT)
            .put("dbAdminServer", s.dbAdminServer ?: JSONObject.NULL)
            .put("sharedPath", Stack.sitesPath())
            .put("version", runCatching {
                // getPackageInfo can throw when the package is not found; runCatching turns that
                // into a null version.
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
            }.getOrNull() ?: JSONObject.NULL)
            .put("namedTunnel", s.namedTunnel ?: JSONObject.NULL)
            .put("namedTunnelError", s.namedTunnelError ?: JSONObject.NULL)
            .put("namedTunnelId", s.namedTunnelId ?: JSONObject.NULL)
            .put("cloudflareLoggedIn", s.cloudflareLoggedIn)
            .put("cloudflareLoginUrl", s.cloudflareLoginUrl ?: JSONObject.NULL)
            .put("sftpPort", FileServers.SFTP_PORT)
            .put("sites", JSONArray(s.sites.map {
                // One object per site, combining the Site fields with per-site entries looked up
                // by name in the state maps.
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
                // Cron jobs carry their id so the toggle and delete routes can address them.
                JSONObject().put("id", it.id).put("schedule", it.schedule).put("command", it.command)
                    .put("enabled", it.enabled)
            }))
    }

    /** Each period as an [rx, tx] pair of byte counts. */
    private fun TrafficPeriods.periodsJson() = JSONObject().apply {
        // For example, a today count of rx 1200 and tx 300 comes out as "today":[1200,300]; the
        // four keys are always written in this order.
        listOf("today" to today, "week" to week, "month" to month, "all" to all)
            .forEach { (key, p) -> put(key, JSONArray(listOf(p.rx, p.tx))) }
    }

    /** One [date, rx, tx] row per day. */
    private fun List<Pair<String, Bytes>>.dailyJson() = JSONArray(map { (day, b) ->
        JSONArray(listOf(day, b.rx, b.tx))
    })

    /**
     * A database without a password is sent with password null rather than without the key.
     */
    private fun Database.dbJson() = JSONObject()
        .put("name", name).put("engine", engine.name).put("label", engine.label)
        .put("host", engine.host).put("port", engine.port)
        .put("password", password ?: JSONObject.NULL)

    companion object {
        // Fixed port passed to embeddedServer in start.
        const val PORT = 8100

        /** Prefix of the pairing QR code, followed by the pairing id. */
        const val PAIR_URI = "panelhost://pair?id="

        // Name of the cookie set by startSession and read by authed.
        internal const val COOKIE = "wbpanel_session"

        // X-Requested-With is not a CORS-safelisted header, so a cross-origin script must pass a
        // preflight to send it, and a plain HTML form cannot set it at all.
        private const val CSRF_HEADER = "X-Requested-With"

        // Upper bound on open pairings; a request for one more is answered 429.
        internal const val MAX_PAIRINGS = 30

        // 120,000 milliseconds, or two minutes.
        internal const val PAIRING_MS = 120_000L

        /** The pairing id behind a scanned code, or null when it is not a pairing code. */
        fun pairingId(scanned: String): String? =
            scanned.removePrefix(PAIR_URI).takeIf {
                // removePrefix returns the string unchanged when the prefix is absent, so the
                // startsWith check is needed too. The rest must be exactly 32 lowercase hex
                // digits, so an uppercase or 31-digit id gives null.
                scanned.startsWith(PAIR_URI) && Regex("[0-9a-f]{32}").matches(it)
            }
    }
}
