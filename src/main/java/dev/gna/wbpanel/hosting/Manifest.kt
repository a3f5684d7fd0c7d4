package dev.gna.wbpanel.hosting

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * A snapshot of a directory: relative path → kind + size + mtime.
 *
 * Stored gzipped as UTF-8 text, one record per line: `type<TAB>size<TAB>mtime<TAB>path`.
 * Relative paths are assumed to contain no tabs or line breaks; [scan] returns null if one does.
 */
class Manifest(val entries: Map<String, Entry>) {

    data class Entry(val type: Char, val size: Long, val mtime: Long)

    /** Write every entry to [file] as a gzipped, newline-terminated record. */
    @Throws(IOException::class)
    fun write(file: File) {
        /**
         * Closing the writer through use also finishes the gzip stream; without that the trailer
         * is missing and read returns null.
         */
        GZIPOutputStream(file.outputStream()).bufferedWriter().use { out ->
            entries.forEach { (rel, e) ->
                out.append("${e.type}\t${e.size}\t${e.mtime}\t$rel")
                out.append('\n')
            }
        }
    }

    companion object {
        /** Read a manifest written by [write], or null if it can't be read or parsed. */
        fun read(file: File): Manifest? = runCatching {
            file.inputStream().use { raw -> GZIPInputStream(raw).bufferedReader().useLines { lines ->
                buildMap {
                    lines.filter { it.isNotEmpty() }
                        .forEach { line ->
                            // The path is the last field, so at most four parts.
                            val f = line.split('\t', limit = 4)
                            // Too few fields or a non-numeric size or mtime throws, so runCatching
                            // makes the whole read null. A repeated path keeps its last record.
                            put(f[3], Entry(f[0][0], f[1].toLong(), f[2].toLong()))
                        }
                }
            } }.let(::Manifest)
        }.getOrNull()

        /**
         * Walk [dir] locally and return a [Manifest], or null if any relative path contains a tab,
         * newline or carriage return. Top-level entries named in [skipTop] are left out. The
         * `entries` map is an insertion-ordered [LinkedHashMap], so it keeps the walk order.
         */
        fun scan(dir: File, skipTop: Set<String>): Manifest? {
            val base = dir.toPath()
            val entries = LinkedHashMap<String, Entry>()
            // A bad path doesn't stop the walk; it only clears ok, and the finished map is
            // discarded.
            var ok = true
            Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
                override fun preVisitDirectory(d: Path, attrs: BasicFileAttributes): FileVisitResult {
                    if (d == base) return FileVisitResult.CONTINUE   // the root itself isn't a record
                    val rel = base.relativize(d).toString()
                    // skipTop only matches direct children of base, so a deeper directory with the
                    // same name is still walked.
                    if (d.parent == base && rel in skipTop) return FileVisitResult.SKIP_SUBTREE
                    add(rel, 'd', 0, attrs)
                    return FileVisitResult.CONTINUE
                }

                // The walk doesn't follow links, so a link to a directory arrives here as 'l' with
                // the link's own size.
                override fun visitFile(f: Path, a: BasicFileAttributes): FileVisitResult {
                    val rel = base.relativize(f).toString()
                    if (!(f.parent == base && rel in skipTop)) {
                        // Symlinks are recorded as 'l', everything else as 'f'.
                        add(rel, if (a.isSymbolicLink) 'l' else 'f', a.size(), a)
                    }
                    return FileVisitResult.CONTINUE
                }

                // Unreadable entries are just absent, so the manifest can be incomplete without
                // failing.
                override fun visitFileFailed(f: Path, exc: IOException): FileVisitResult =
                    FileVisitResult.CONTINUE // skip the entry, don't abort the walk

                private fun add(rel: String, type: Char, size: Long, attrs: BasicFileAttributes) {
                    // Tabs and line breaks would break the line-based format.
                    if (rel.any { it == '\t' || it == '\n' || it == '\r' }) ok = false
                    // The mtime is in epoch milliseconds, and directories are recorded with size
                    // 0.
                    entries[rel] = Entry(type, size, attrs.lastModifiedTime().toMillis())
                }
            })
            return if (ok) Manifest(entries) else null
        }
    }

}
