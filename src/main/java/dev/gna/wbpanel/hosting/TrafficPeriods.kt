package dev.gna.wbpanel.hosting

/** Traffico registrato su diversi orizzonti temporali. */
data class TrafficPeriods(
    val today: Bytes = Bytes(),
    val week: Bytes = Bytes(),
    val month: Bytes = Bytes(),
    val all: Bytes = Bytes(),
)
