package dev.gna.wbpanel.hosting

/** Summary: overall and per-site traffic by periods and daily values. */
data class TrafficSummary(
    val total: TrafficPeriods = TrafficPeriods(),
    val sites: Map<String, TrafficPeriods> = emptyMap(), // site to periods
    val totalDaily: List<Pair<String, Bytes>> = emptyList(),
    val sitesDaily: Map<String, List<Pair<String, Bytes>>> = emptyMap(),
    val internetMonth: Bytes = Bytes(),
    val internetMonthBySite: Map<String, Bytes> = emptyMap(),
)
