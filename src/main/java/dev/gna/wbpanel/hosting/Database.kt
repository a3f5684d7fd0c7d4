package dev.gna.wbpanel.hosting

/** Una base de datos del hosting local: nombre, contraseña y motor. */
data class Database(
    val name: String,
    val password: String?,
    val engine: DbEngine = DbEngine.MARIADB,
)
