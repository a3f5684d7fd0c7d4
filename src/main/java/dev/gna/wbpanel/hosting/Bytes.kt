package dev.gna.wbpanel.hosting

/** Bytes recibidos (rx) y enviados (tx). */
data class Bytes(val rx: Long = 0, val tx: Long = 0) {
    /**
     * Adds each direction separately, so per-port or per-period figures can be folded together.
     */
    operator fun plus(o: Bytes) = Bytes(rx + o.rx, tx + o.tx)
    val total: Long get() = rx + tx
}
