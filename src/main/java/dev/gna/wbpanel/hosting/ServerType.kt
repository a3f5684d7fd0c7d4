package dev.gna.wbpanel.hosting

/**
 * A hosting server kind. Webserver kinds have no app process; application kinds (`app = true`)
 * come with a default start command.
 */
enum class ServerType(
    val label: String,
    val service: String,
    val app: Boolean = false,
    val defaultCommand: String? = null,
) {
    NGINX("nginx", "nginx"),
    APACHE("Apache", "apache"),
    LITESPEED("LiteSpeed", "litespeed"),
    /**
     * Only app kinds set defaultCommand; webserver kinds keep the null default.
     */
    NODE("Node.js", "node", app = true, defaultCommand = "npm start"),
    PYTHON("Python", "python", app = true, defaultCommand = "python app.py"),
}
