package dev.gna.wbpanel.hosting

/** A backup of one site. */
data class Backup(
    val id: String,
    val site: String,
    val time: Long,
    val size: Long,
    val hasDatabase: Boolean,
    /** Which parts of the site the backup includes. */
    val places: List<String>,
    /** Whether it was a full backup. */
    val full: Boolean = true,
    /** The id of the backup it depends on. */
    val base: String? = null,
    /** How many backups depend on this one. */
    val dependents: Int = 0,
)
