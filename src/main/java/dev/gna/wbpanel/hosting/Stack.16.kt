package dev.gna.wbpanel.hosting

/**
 * A single instance per process, so its private fields are shared by every caller of Stack.
 */
object Stack {
    /** Snapshot of everything the panel needs to render. */
    data class State(
        val installed: Boolean,
        val running: Boolean,
        val busy: String?,
        val error: String?,
        val log: List<String>,
        val services: Map<String, Boolean>,
        val available: Set<ServerType>,
        val sites: List<Site>,
        val databases: List<Database>,
        val wordpress: Set<String>,
        val cron: List<CronJob>,
        val cronLog: String,
        val tunnels: Map<String, String>,
        val domains: Map<String, List<String>>,
        val tunnelAvailable: Boolean,
        // named tunnel state
        val namedTunnel: String?,
        val namedTunnelError: String?,
        val namedTunnelId: String?,
        val cloudflareLoggedIn: Boolean,
        val cloudflareLoginUrl: String?,
        val dbAdmin: Boolean,
        val dbAdminServer: String?,
        val usage: Usage?,
        val bandwidthMbps: Int,
        val quotaReached: Set<String>,
        // backups
        val backups: List<Backup>,
        val traffic: TrafficSummary,
        val backupTargets: List<Pair<String, String>>,
        val autoBackup: Boolean,
        val backupPlace: String,
        // Mail server: saved config + mailboxes.
        val mail: MailConfig,
        val mailboxes: List<Mailbox>,
        val mailInstalled: Boolean,
        // Installed add-on modules.
        val addons: List<AddonInfo>,
        // App enablement: id -> enabled.
        val apps: Map<String, Boolean>,
    )

    /**
     * Volatile makes a list assigned on one thread visible to readers on other threads without
     * locking. It covers only the reference swap, not the list's contents.
     */
    @Volatile
    private var mailboxes: List<Mailbox> = emptyList()

    // Traffic meter store.
    private lateinit var traffic: TrafficStore
}
