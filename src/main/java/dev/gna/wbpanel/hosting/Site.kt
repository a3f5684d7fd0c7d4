package dev.gna.wbpanel.hosting

/**
 * Derived values are getters and are recomputed on every access, so a copy() with changed fields
 * reflects them.
 */
data class Site(
        val name: String,
        val port: Int,
        val server: ServerType,
        val php: Boolean,
        val ftp: Boolean = false,
        val ftpPassword: String? = null,
        val internal: Boolean = false,
        val dbName: String? = null,
        val dbEngine: DbEngine = DbEngine.MARIADB,
        val tunnel: Boolean = false,
        val command: String? = null,
        val repo: String? = null,
        val branch: String? = null,
        val cache: Boolean = false,
        /** separate web root directory name; null/blank = [name] */
        val folder: String? = null,
        /** reachable only from localhost */
        val adminLocal: Boolean = false,
        /** disk quota in GB */
        val quotaGb: Int = 0,
        /** site is paused */
        val stopped: Boolean = false
) {
    /**
     * Web root directory name: [folder] unless it is null or blank, else [name].
     */
    val folderName: String get() = folder?.ifBlank { null } ?: name

    /** the domain with dots as underscores */
    val id: String get() = name.replace('.', '_')

    /** effective start command: explicit command, else the server-family default, else nothing */
    val startCommand: String
        get() = command?.ifBlank { null } ?: server.defaultCommand ?: ""

    /** serves php: the php flag, unless the server is an app server */
    val servesPhp: Boolean get() = php && !server.app

    /** cache enabled on an nginx site that serves php */
    val cached: Boolean get() = cache && servesPhp && server == ServerType.NGINX

    companion object {
        const val ADMIN_PORT = 8100
        const val DB_ADMIN_PORT = 8101
        const val FIRST_PORT = 8180

        /**
         * Lowercase host name of 1 to 63 characters from letters, digits, dots and hyphens, whose
         * first and last characters must be a letter or digit: "a" and "a-b.c" fit, "a-" does not.
         */
        val NAME = Regex("[a-z0-9]([a-z0-9.-]{0,61}[a-z0-9])?")
        /**
         * Folder name of 1 to 64 characters; the first must be a letter or digit, so a leading dot
         * or hyphen is not allowed.
         */
        val FOLDER = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")

        // ports already in use, never handed out to a site
        fun reserved(port: Int): Boolean = port in setOf(
                ADMIN_PORT, DB_ADMIN_PORT, DbEngine.MARIADB.port, FileServers.SFTP_PORT,
                Mail.SMTP_PORT, Mail.SUBMISSION_PORT, Mail.IMAP_PORT, Mail.API_PORT, Mail.WEBMAIL_PORT, Mail.INBOUND_PORT
        )
    }
}
