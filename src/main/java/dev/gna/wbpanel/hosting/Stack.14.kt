package dev.gna.wbpanel.hosting

import android.content.Context
import dev.gna.wbpanel.R
import dev.gna.wbpanel.Settings
import dev.gna.wbpanel.engine.NativeEngine
import dev.gna.wbpanel.tr
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Orchestrates the guest stack through the [NativeEngine].
 * Background work started via [job] runs on a supervisor scope.
 */
object Stack {

    /** Current panel state; every writer updates it with compare-and-set. */
    private val state = MutableStateFlow(State())

    /**
     * SupervisorJob keeps one failed child from cancelling the scope and every later job. IO suits
     * the blocking engine calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * refresh, job and guest read these, and touching one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var engine: NativeEngine
    private lateinit var store: Store
    private lateinit var ctx: Context
    private lateinit var sampler: UsageSampler
    private lateinit var traffic: TrafficStore
    private lateinit var backupStore: BackupStore
    private lateinit var fileServers: FileServers

    // Sites under quota enforcement.
    @Volatile private var quotaSites: Set<String> = emptySet()
    // Sites routed through named-tunnel domains, and whether that set has been loaded.
    @Volatile private var domainSites: Set<String> = emptySet()
    private var domainSitesLoaded = false

    @Volatile private var mailboxes: List<Mailbox> = emptyList()

    private val TUNNEL_URL = Regex("https://[a-z0-9-]+\\.trycloudflare\\.com")
    private val LOGIN_URL = Regex("https://dash\\.cloudflare\\.com/argotunnel\\S+")

    internal fun refresh() {
        // The running flag is read once, so the whole refresh works from one snapshot.
        val running = state.value.running
        if (running) runCatching { countTraffic() }
        val dbPass = store.dbPasswords()
        val sites = store.sites().sortedBy { it.name }
        val dbs = if (running && engine.alive("mariadb"))
            // A failed listing keeps the previous databases rather than blanking the list.
            runCatching { listDatabases().map { Database(it, dbPass[it]) } }
                .getOrDefault(state.value.databases)
        else emptyList()
        val siteHosts = if (running) siteDomains(sites) else emptyMap()
        // Persist the set of domain-routed sites and reapply tunnels when it changes.
        if (running && siteHosts.keys != domainSites && namedTunnelConfigKnown()) {
            // domainSites changes before the job starts, so the job's own closing refresh sees no
            // difference and does not queue applyTunnels again.
            domainSites = siteHosts.keys
            domainSitesLoaded = true
            Settings.setDomainSites(ctx, siteHosts.keys)
            // Tunnels are reapplied only when at least one site uses one.
            if (sites.any { it.tunnel }) job(tr(R.string.job_applying)) { applyTunnels() }
        }
        val health = if (!running) emptyMap() else buildMap {
            (listOf("mariadb", "php", "nginx", "apache", "litespeed", "mail") +
                if (Settings.tunnelToken(ctx) != null) listOf("cloudflared") else emptyList()).forEach { service ->
                put(service, engine.alive(service))
            }
            put("sftp", fileServers.sftpRunning)
        }
        // update may run this lambda more than once if another writer wins the compare-and-set, so
        // every engine, settings and store call inside can repeat.
        state.update {
            it.copy(
                installed = engine.installed(),
                health = health,
                available = available(),
                sites = sites,
                databases = dbs,
                // Sites whose WordPress install exists on disk.
                managedSites = sites.filter { File(siteDir(it), "wp-config.php").exists() }
                    .map { it.name }.toSet(),
                jobs = store.cronJobs(),
                cronLog = cronLog().takeIf { it.isFile }?.readLines()?.takeLast(20)?.joinToString("\n").orEmpty(),
                tunnelUrls = if (!running) emptyMap() else buildMap {
                    siteHosts.forEach { (site, urls) -> put(site, urls.first()) }
                    // Quick-tunnel URLs are scraped only for tunnel sites with no domain. Domain
                    // sites already took their first URL above.
                    sites.filter { it.tunnel && it.name !in siteHosts }.forEach { site ->
                        val service = tunnelService(site.name)
                        // The last match is used, so the newest URL in the log wins.
                        if (engine.alive(service)) TUNNEL_URL.findAll(engine.logText(service))
                            .lastOrNull()?.let { put(site.name, it.value) }
                    }
                },
                domains = siteHosts,
                cloudflared = engine.hasBinary("cloudflared"),
                namedTunnel = namedTunnelStatus(),
                namedTunnelError = namedTunnelError(),
                tunnelId = Settings.tunnelToken(ctx)?.let(::tunnelIdOf),
                tunnelCredentials = cloudflareCert().isFile,
                tunnelLoginUrl = if (!engine.alive("cloudflared-login") || cloudflareCert().isFile) null
                else LOGIN_URL.find(engine.logText("cloudflared-login"))?.value,
                dbAdmin = Settings.dbAdmin(ctx),
                dbAdminServer = dbAdminServer(sites)?.let { s -> if (s == ServerType.LITESPEED) "OpenLiteSpeed" else s.label },
                usage = if (running) runCatching { sampler.sample() }.getOrNull() else null,
                bandwidthMbps = Settings.bandwidthMbps(ctx),
                quotaSites = quotaSites,
                backups = runCatching { backupStore.list() }.getOrDefault(emptyList()),
                trafficSummary = traffic.summary(),
                backupTargets = backupStore.targets().map { it.first to it.second.path },
                autoBackup = Settings.autoBackup(ctx),
                backupPlace = Settings.backupPlace(ctx),
                mail = Settings.mail(ctx),
                mailboxes = mailboxes,
                mailInstalled = Mail.installed(engine),
                addons = addonInfos(sites),
                appHealth = if (!running) emptyMap() else sites
                    .filter { it.server.app }
                    .associate { site -> site.name to engine.alive(appService(site.name)) },
            )
        }
    }

    /**
     * Only the newest 60 lines are kept.
     */
    internal fun step(line: String) = state.update { it.copy(log = (it.log + line).takeLast(60)) }

    /**
     * listOfNotNull drops a null previous error, so the first message has no leading newline.
     */
    internal fun warn(message: String) =
        state.update { it.copy(error = listOfNotNull(it.error, message).joinToString("\n")) }

    private fun check(res: NativeEngine.Result): String {
        if (!res.ok) {
            // An error keeps the last 4 lines of trimmed output. If the output is blank, it falls
            // back to the exit code.
            val tail = res.output.trim().lines().takeLast(4).joinToString("\n").ifBlank { tr(R.string.exit_code, res.code) }
            throw IllegalStateException(tail)
        }
        return res.output
    }

    /** Runs [cmd] in the guest, feeding output lines to the log; throws if the command fails. */
    private fun guest(cmd: String, timeoutSec: Long): String =
        check(engine.exec(cmd, timeoutSec, ::step))

    private fun job(label: String, block: () -> Unit): Job = scope.launch {
        step(label)
        // A null exception message falls back to the job label.
        runCatching(block).onFailure { warn(it.message ?: label) }
        // This runs even after a failure, so state shows whatever the block did change.
        refresh()
    }

    // Gibibytes to bytes.
    private fun quotaBytes(gb: Int): Long = gb * 1073741824L

}
