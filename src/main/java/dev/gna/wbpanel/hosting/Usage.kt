package dev.gna.wbpanel.hosting

/** Una muestra de ocupación de recursos del panel y del móvil. */
data class Usage(
    val cpu: Float?,               // % del total de núcleos (0–100); null = primera muestra
    val serverRam: Long,           // RAM del panel y todos los servidores (bytes, RSS)
    val phoneRamTotal: Long,       // RAM total del móvil (bytes)
    val phoneRamAvailable: Long,   // RAM disponible del móvil (bytes)
    val ramByService: Map<String, Long>, // servidor → RSS en bytes; "panel" = proceso del panel
    val rxPerSecond: Long? = null, // red (bytes/seg) de todo el UID; null = primera muestra
    val txPerSecond: Long? = null,
) {
    /**
     * Covers the whole phone, not just serverRam. Example: 8 GiB total with 3 GiB available gives
     * 5 GiB used.
     */
    val phoneRamUsed: Long get() = phoneRamTotal - phoneRamAvailable
}
