package dev.gna.wbpanel.hosting

import java.time.LocalDateTime

/**
 * Validador y evaluador de expresiones cron de 5 campos
 * (minuto hora día-del-mes mes día-de-la-semana), con soporte de `*`,
 * rangos (`1-5`) y listas (`1,3,5`). El día de la semana acepta 0 y 7
 * como domingo.
 *
 * Aproxima el criterio de cron: si se restringen día-del-mes y
 * día-de-la-semana a la vez, basta con que coincida uno de los dos.
 */
object CronSchedule {

    /** Rangos válidos por campo: minuto, hora, día-mes, mes, día-semana (0..7). */
    private val RANGES = listOf(0..59, 0..23, 1..31, 1..12, 0..7)

    /** Conjunto de valores que expresa [field] dentro de [range]; null si es inválido. */
    private fun values(field: String, range: IntRange): Set<Int>? {
        val out = mutableSetOf<Int>()
        for (part in field.split(',')) {
            val step = part.split('/')
            if (step.size > 2) return null
            val stepVal = if (step.size == 2) (step[1].toIntOrNull() ?: return null) else 1
            if (stepVal <= 0) return null
            val base = step[0]
            val r: IntRange = when {
                base == "*" -> range
                base.contains('-') -> {
                    val ends = base.split('-')
                    val a = ends.getOrNull(0)?.toIntOrNull() ?: return null
                    val b = ends.getOrNull(1)?.toIntOrNull() ?: return null
                    if (ends.size != 2 || a > b) return null
                    a..b
                }
                else -> {
                    val n = base.toIntOrNull() ?: return null
                    if (step.size == 2) n..range.last else n..n
                }
            }
            if (r.first < range.first || r.first > range.last ||
                r.last < range.first || r.last > range.last) return null
            out += r step stepVal
        }
        return out
    }

    private fun fields(schedule: String): List<Set<Int>>? {
        val f = schedule.trim().split(Regex("\\s+"))
        if (f.size != 5) return null
        return f.mapIndexed { i, field -> values(field, RANGES[i]) ?: return null }
    }

    /** true si [schedule] es una expresión cron de 5 campos válida. */
    fun valid(schedule: String): Boolean = fields(schedule) != null

    /** ¿La expresión [schedule] coincide con el minuto de [time]? */
    fun matches(schedule: String, time: LocalDateTime): Boolean {
        val f = schedule.trim().split(Regex("\\s+"))
        val sets = fields(schedule) ?: return false
        val (minF, hourF, domF, monthF, dowF) = sets
        if (time.minute !in minF || time.hour !in hourF || time.monthValue !in monthF) return false
        val dow = time.dayOfWeek.value % 7   // domingo = 0 (java: lunes=1…domingo=7)
        val domOk = time.dayOfMonth in domF
        val dowOk = dow in dowF || (dow == 0 && 7 in dowF)
        return if (f[2] != "*" && f[4] != "*") domOk || dowOk else domOk && dowOk
    }
}
