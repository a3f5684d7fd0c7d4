package dev.gna.wbpanel.hosting

/** Motor de bases de datos ofrecido por el hosting local. */
enum class DbEngine(val label: String, val host: String, val port: Int) {
    MARIADB("MariaDB", "localhost", 3307),
}
