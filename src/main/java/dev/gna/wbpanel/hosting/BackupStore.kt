package dev.gna.wbpanel.hosting

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File
import org.json.JSONObject

/**
 * Хранилище бекапов сайта: бекап лежит на выбранном пользователем носителе
 * (`both` на оба, `device` только сюда, `sd` только туда - с откатом на устройство,
 * если SD нет). Одна папка на бекап в папке бекапов носителя `<root>/<id>/`:
 *  - `backup.json`     { base:<id>|null }
 *  - `files.tar.gz`    архив файлов сайта
 *  - `database.sql.gz` дамп БД (может отсутствовать)
 */
class BackupStore(
    private val ctx: Context,
    private val storageAccess: () -> Boolean, // canonical device storage доступно целиком
) {

    // папка бекапов есть на каждом носителе в паре
    fun targets(): List<Pair<String, File>> {
        val out = mutableListOf<Pair<String, File>>()
        // Without full storage access the app-specific directory is used, and internal filesDir
        // when there is no external one.
        val dev = if (storageAccess()) File(Environment.getExternalStorageDirectory(), "backups/PanelHost")
        else File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "backups")
        out += "device" to dev
        sdCard()?.let { out += "sd" to it }
        return out
    }

    /** куда класть копию по выбору: 'both' все, 'device' только встроенная, 'sd' только
     *  съёмка (нет карты - откат на встроенную, бекап не теряем). */
    fun destinations(place: String): List<Pair<String, File>> {
        val all = targets()
        return when (place) {
            "device" -> all.filter { it.first == "device" }
            "sd" -> all.filter { it.first == "sd" }.ifEmpty { all.filter { it.first == "device" } }
            else -> all
        }
    }

    // root внешней (съёмной) карты: есть всегда, не только при MANAGE_EXTERNAL_STORAGE
    private fun sdCard(): File? {
        val sm = ctx.getSystemService(StorageManager::class.java) ?: return null
        val vol = sm.storageVolumes.firstOrNull { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
            ?: return null
        val dir = vol.directory ?: return null
        return if (storageAccess()) File(dir, "backups/PanelHost")
        else ctx.getExternalFilesDirs(null)
            .firstOrNull { it != null && it.path.startsWith(dir.path) }
            ?.let { File(it, "backups") }
    }

    fun baseOf(dir: File): String? = try {
        val t = JSONObject(File(dir, "backup.json").readText())
        // A missing or unreadable backup.json, a JSON null or an empty base all give null, so the
        // backup counts as full.
        if (t.isNull("base")) null else t.optString("base").takeIf { it.isNotEmpty() }
    } catch (_: Throwable) { null }

    /** Все бекапы со всех носителей, без дублей (данные берутся из первой копии
     *  в порядке targets()). */
    fun list(): List<Backup> {
        val found = linkedMapOf<String, MutableList<Pair<String, File>>>() // id → (place, dir)
        for ((place, root) in targets()) {
            for (d in root.listFiles().orEmpty()) {
                if (!d.isDirectory || !ID.matches(d.name) || !File(d, "files.tar.gz").isFile) continue
                found.getOrPut(d.name) { mutableListOf() } += place to d
            }
        }
        // The base comes only from the first copy in targets() order. Other copies are not
        // compared.
        val bases = found.mapValues { baseOf(it.value.first().second) } // id → base
        return found.map { (id, copies) ->
            val (_, dir) = copies.first() // приоритет device→sd по порядку targets()
            Backup(
                id,
                id.substringBeforeLast('_').substringBeforeLast('_'), // id без отметки времени
                dir.lastModified(),
                dir.listFiles().orEmpty().sumOf { it.length() },
                File(dir, "database.sql.gz").isFile,
                copies.map { it.first },
                bases[id] == null, // восстанавливает только полную точка цепи
                bases[id],
                dependentsOf(id, bases).size,
            )
        }.sortedByDescending { it.id.takeLast(19) } // ts в конце id лексикографически
    }

    /** всё, что строится на [id] (рекурсивно) */
    private fun dependentsOf(id: String, bases: Map<String, String?>): List<String> =
        bases.keys.filter {
            var cur = bases[it]
            var n = 0
            // The step cap stops a cycle of base references from looping forever.
            while (cur != null && cur != id && n++ < 1000) cur = bases[cur]
            cur == id
        }

    /** цепь файлов восстановления: от полной к [id]; null если цепь рвана/не восстановима */
    fun chain(id: String): List<File>? {
        if (!ID.matches(id)) return null // id идёт в File(): '../' выводил бы за root бекапов
        for ((_, root) in targets()) {
            val c = chainIn(root, id) ?: continue
            return c
        }
        return null
    }

    fun chainIn(root: File, id: String): List<File>? {
        val chain = mutableListOf<File>()
        var cur: String? = id
        while (cur != null) {
            val dir = File(root, cur)
            // base читается с диска: проверяем его так же, как сам id
            if (!ID.matches(cur)) return null
            // The size cap stops a cycle of base references read from backup.json.
            if (!File(dir, "files.tar.gz").isFile || chain.size > 1000) return null
            chain += dir
            cur = baseOf(dir)
        }
        // The loop walks from id back to the full backup; reversing puts the full backup first for
        // restore.
        return chain.reversed()
    }

    /**
     * Бекапы сайта в папке [parent] (любой носитель), от старых к новым. id сайта в имени:
     * `<siteId>_YYYY-MM-DD_HH-MM-SS` - фикс. ширина, префикс однозначен, id с '_' не спутается.
     */
    fun siteBackups(parent: File, siteId: String): List<File> =
        (parent.listFiles().orEmpty().toList())
            .filter {
                it.isDirectory && ID.matches(it.name) && it.name.startsWith("${siteId}_")
                && it.name.length == siteId.length + 20
            }
            .sortedBy { it.name } // ts фикс. ширины: лексикографически = по времени

    /** папки бекапа [id] и всех, кто строится на нём, на всех носителях */
    fun copies(id: String): List<File> {
        if (!ID.matches(id)) return emptyList()
        // The dependents come from the merged list(), so a delta found on any medium keeps its
        // base.
        val ids = listOf(id) + dependentsOf(id, list().associate { it.id to it.base })
        return targets().flatMap { (_, root) -> ids.map { File(root, it) } }.filter(File::isDirectory)
    }

    /** если носитель заполняется - первыми уходят самые старые цепочки бекапов сайта */
    fun prunable(parent: File, siteId: String): List<File> {
        // считаем ЦЕПОЧКАМИ: инкрементальный нельзя отделить от своей полной
        val chains = ArrayList<MutableList<File>>()
        val chainOf = HashMap<String, MutableList<File>>() // имя бекапа → его цепь
        for (b in siteBackups(parent, siteId)) {
            // Relies on siteBackups sorting oldest first, so a base is placed before its deltas. A
            // base missing from this folder starts a new chain.
            val chain = baseOf(b)?.let { chainOf[it] } ?: mutableListOf<File>().also { chains += it }
            chain += b
            chainOf[b.name] = chain
        }
        // от старых цепей к новым, пока остаётся не меньше KEEP
        var live = chains.sumOf { it.size }
        val remove = ArrayList<File>()
        for (chain in chains) {
            // Whole chains only: with chain sizes 6, 6, 6 the count is 18, the first chain goes
            // (18-6=12), the second would leave 6 < KEEP, so the loop stops.
            if (live - chain.size < KEEP) break

            live -= chain.size
            remove += chain
        }
        return remove
    }

    companion object {
        /** допустимый id бекапа: `<siteId>_<дата>_<время>` */
        val ID = Regex("[A-Za-z0-9._-]{1,80}_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}")

        val PLACES = listOf("both", "device", "sd")

        /** каждый Nый бекап сайта - полный, остальные дельта к нему */
        const val FULL_EVERY = 6
        /** удерживаемые ЯРУСЫ точек восстановления; дельта не существует без своей полной,
         *  потому unit prune - цепочка (см. prunable), не отдельный бекап */
        const val KEEP = 10
    }
}
