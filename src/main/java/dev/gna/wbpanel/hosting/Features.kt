package dev.gna.wbpanel.hosting

/** Banderas del hosting: qué apps se incorporan a esta versión. */
object Features {
    /** Servicio web Apache. */
    const val APACHE = true

    /** WordPress sobre el servidor web. */
    const val WORDPRESS = true

    /** Gestor de tareas programadas tipo cron. */
    const val CRON = true

    /** Túnel para publicar el sitio en Internet. */
    const val TUNNEL = true
}
