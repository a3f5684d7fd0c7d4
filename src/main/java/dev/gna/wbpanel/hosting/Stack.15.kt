package dev.gna.wbpanel.hosting

/**
 * As an object, this is one shared instance per process.
 */
object Stack {

    /**
     * Reading this before it has been assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var traffic: TrafficStore

    /**
     * Volatile makes a newly assigned list visible to other threads at once. The declared type is
     * a read-only List, so changes arrive by assigning a new list rather than editing this one.
     */
    @Volatile
    private var mailboxes: List<Mailbox> = emptyList()

    // ---- State -----------------------------------------------------------

    data class AddonInfo(
        val name: String,
        val label: String,
        val version: String,
        val file: String,
        val size: Long,
        val installed: String?,
        val fileFound: Boolean,
        val inUse: Boolean,
    )

    /**
     * Every field has a default, so State() is a valid starting state: not installed, not running,
     * with no busy task and no error.
     */
    data class State(
        val installed: Boolean = false,
        val running: Boolean = false,
        val busy: String? = null,
        val error: String? = null,
        val log: List<String> = emptyList(),
        val services: Map<String, Boolean> = emptyMap(),
        val available: Set<ServerType> = emptySet(),
        val sites: List<Site> = emptyList(),
        val databases: List<Database> = emptyList(),
        val wordpress: Set<String> = emptySet(),
        val cron: List<CronJob> = emptyList(),
        val cronLog: String = "",
        val tunnels: Map<String, String> = emptyMap(),
        val domains: Map<String, List<String>> = emptyMap(),
        val tunnelAvailable: Boolean = false,
        val namedTunnel: String? = null,
        val namedTunnelError: String? = null,
        val namedTunnelId: String? = null,
        val cloudflareLoggedIn: Boolean = false,
        val cloudflareLoginUrl: String? = null,
        val dbAdmin: Boolean = false,
        val dbAdminServer: String? = null,
        val usage: Usage? = null,
        val bandwidthMbps: Int = 0,
        val quotaReached: Set<String> = emptySet(),
        val backups: List<Backup> = emptyList(),
        val traffic: TrafficSummary = TrafficSummary(),
        val backupTargets: List<Pair<String, String>> = emptyList(),
        val autoBackup: Boolean = false,
        val backupPlace: String = "both",
        val mail: MailConfig = MailConfig(),
        val mailboxes: List<Mailbox> = emptyList(),
        val mailInstalled: Boolean = false,
        val addons: List<AddonInfo> = emptyList(),
        val apps: Map<String, Boolean> = emptyMap(),
    )
}
