/*
 * Keeps daily traffic counters in two date-keyed sorted maps and persists them to a JSON file. The
 * init block loads the file once. The add methods and rename change the maps under the object lock
 * and set dirty; save writes the maps out no more than once per 30 seconds unless forced. summary
 * folds the stored days into rolling totals and a 30-day chart. Keys are ISO yyyy-MM-dd strings,
 * so sorted order is date order, and each Bytes value is stored as an [rx, tx] array.
 */
package dev.gna.wbpanel.hosting

import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.SortedMap
import org.json.JSONArray
import org.json.JSONObject

/** Traffic store: accumulates daily totals and per-site traffic, persisted to JSON. */
class TrafficStore(private val file: File) {
    private var dirty = false
    private var lastSave = 0L

    // date to (total traffic, site to traffic)
    private val days: SortedMap<String, Pair<Bytes, MutableMap<String, Bytes>>> = sortedMapOf()
    // date to (site to internet traffic)
    private val internet: SortedMap<String, MutableMap<String, Bytes>> = sortedMapOf()

    init {
        // A missing or malformed file leaves the store empty. A failure partway through keeps the
        // days parsed before it.
        runCatching {
            val obj = JSONObject(file.readText())
            for (d in obj.keys()) {
                val dayObj = obj.getJSONObject(d)
                val total = dayObj.optJSONObject("sites")
                val net = dayObj.optJSONObject("internet")
                if (net != null) {
                    internet[d] = net.keys().asSequence().associateWith { h ->
                        bytes(net.optJSONArray(h))
                    }.toMutableMap()
                }
                // A day with no "total" array gets zero Bytes, and a day with no "sites" object
                // gets an empty site map.
                days[d] = bytes(dayObj.optJSONArray("total")) to
                    (total?.keys()?.asSequence()?.associateWith { h ->
                        bytes(total.optJSONArray(h))
                    }?.toMutableMap() ?: mutableMapOf())
            }
        }
    }

    /**
     * A missing array or a missing element reads as 0.
     */
    private fun bytes(a: JSONArray?) = Bytes(a?.optLong(0) ?: 0, a?.optLong(1) ?: 0)

    private fun today() = LocalDate.now().toString()

    @Synchronized
    fun addTotal(b: Bytes) {
        if (b.total <= 0) return
        val day = days.getOrPut(today()) { Bytes() to mutableMapOf() }
        // Pair is immutable, so the day's entry is replaced with a new pair that keeps the same
        // site map.
        days[today()] = day.first + b to day.second
        dirty = true
    }

    @Synchronized
    fun addSite(site: String, b: Bytes) {
        if (b.total <= 0) return
        val day = days.getOrPut(today()) { Bytes() to mutableMapOf() }
        day.second[site] = (day.second[site] ?: Bytes()) + b
        dirty = true
    }

    @Synchronized
    fun addInternet(site: String, b: Bytes) {
        if (b.total <= 0) return
        // Creates a days entry for today even without other traffic, so save's retainAll keeps
        // today's internet data.
        days.getOrPut(today()) { Bytes() to mutableMapOf() }
        val month = internet.getOrPut(today()) { mutableMapOf() }
        month[site] = (month[site] ?: Bytes()) + b
        dirty = true
    }

    @Synchronized
    fun internetThisMonth(): Map<String, Bytes> {
        // The first seven characters are the year and month, so every stored day of the current
        // calendar month matches the prefix.
        val prefix = today().substring(0, 7)
        return internet.filterKeys { it.startsWith(prefix) }.values
            .fold(mutableMapOf<String, Bytes>()) { acc, m ->
                m.forEach { (h, b) -> acc[h] = (acc[h] ?: Bytes()) + b }; acc
            }
    }

    @Synchronized
    fun rename(old: String, new: String) {
        // The old name's counters are added to any the new name already has rather than
        // overwriting them. The result is then saved at once with force.
        days.values.forEach { (_, m) -> m.remove(old)?.let { m[new] = (m[new] ?: Bytes()) + it } }
        internet.values.forEach { m -> m.remove(old)?.let { m[new] = (m[new] ?: Bytes()) + it } }
        dirty = true
        save(true)
    }

    /** Save no more than once every 30 sec unless forced; keep the last 400 days. */
    @Synchronized
    fun save(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // && binds tighter than ||. So the method returns when nothing changed, or when not forced
        // and less than 30,000 ms have passed since the last save.
        if (!dirty || !force && now - lastSave < 30_000) return
        // firstKey is the oldest date, so the loop trims the map down to the 400 newest days.
        while (days.size > 400) days.remove(days.firstKey())
        // Drops internet entries for dates that no longer exist in days.
        internet.keys.retainAll(days.keys)
        val root = JSONObject()
        days.forEach { (d, pair) ->
            val sites = JSONObject()
            pair.second.forEach { (h, b) -> sites.put(h, JSONArray().put(b.rx).put(b.tx)) }
            val day = JSONObject()
                .put("total", JSONArray().put(pair.first.rx).put(pair.first.tx))
                .put("sites", sites)
            internet[d]?.takeIf { it.isNotEmpty() }?.let { net ->
                val netObj = JSONObject()
                net.forEach { (h, b) -> netObj.put(h, JSONArray().put(b.rx).put(b.tx)) }
                day.put("internet", netObj)
            }
            root.put(d, day)
        }
        runCatching {
            // The JSON is written to a sibling .tmp file and then renamed over the target.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(root.toString())
            tmp.renameTo(file)
        }
        dirty = false
        lastSave = now
    }

    companion object {
        // last 30 days in summary daily chart
        const val CHART_DAYS = 30
    }

    @Synchronized
    fun summary(): TrafficSummary {
        val today = LocalDate.now()
        // Includes every site seen on any stored day, even one with only old traffic.
        val sites = days.values.flatMap { it.second.keys }.toSet()

        // sum rolling windows from daily values
        fun periods(pick: (Pair<Bytes, MutableMap<String, Bytes>>) -> Bytes?): TrafficPeriods {
            var r = TrafficPeriods()
            days.forEach { (d, day) ->
                val b = pick(day) ?: return@forEach
                // An unparseable key gets age 9999, so it counts only toward the all-time total.
                // For example, a day 3 days old adds to week, month and all, but not to today.
                val age = runCatching { ChronoUnit.DAYS.between(LocalDate.parse(d), today) }
                    .getOrDefault(9999L)
                r = r.copy(
                    if (age == 0L) r.today + b else r.today,
                    if (age < 7) r.week + b else r.week,
                    if (age < 30) r.month + b else r.month,
                    r.all + b,
                )
            }
            return r
        }

        // Produces 30 entries, oldest first and ending with today. A day with no data yields zero
        // Bytes.
        fun daily(pick: (Pair<Bytes, MutableMap<String, Bytes>>) -> Bytes?): List<Pair<String, Bytes>> =
            (CHART_DAYS - 1 downTo 0).map { i -> today.minusDays(i.toLong()).toString() }
                .map { d -> d to (days[d]?.let(pick) ?: Bytes()) }

        return TrafficSummary(
            total = periods { it.first },
            sites = sites.associateWith { s -> periods { it.second[s] } },
            totalDaily = daily { it.first },
            sitesDaily = sites.associateWith { s -> daily { it.second[s] } },
            internetMonth = internetThisMonth().values.fold(Bytes()) { acc, b -> acc + b },
            internetMonthBySite = internetThisMonth(),
        )
    }
}
