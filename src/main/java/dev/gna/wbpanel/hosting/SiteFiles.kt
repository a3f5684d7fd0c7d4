package dev.gna.wbpanel.hosting

import dev.gna.wbpanel.R
import dev.gna.wbpanel.tr
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Site file browser + manager. Backed by [File] but confined to a site root:
 * every supplied path is resolved against the root and rejected if it escapes
 * the root (path traversal).
 */
class SiteFiles(root: File) {
    private val root: File = root.canonicalFile

    data class Entry(val name: String, val dir: Boolean, val size: Long, val modified: Long)

    private fun inside(f: File): Boolean {
        /**
         * canonicalFile resolves ".." and symlinks, so a link that points out of the root is
         * rejected.
         */
        val c = f.canonicalFile
        /**
         * The separator is appended so a sibling such as "/data/site2" does not pass as inside the
         * root "/data/site".
         */
        return c == root || c.path.startsWith(root.path + File.separator)
    }

    private fun folder(path: String): File {
        val f = File(root, path)
        if (!inside(f)) throw SecurityException(tr(R.string.err_path_outside))
        return f
    }

    /** Resolve a child entry of [path], validating the name. */
    private fun child(path: String, name: String): File {
        // Names must be single path components, so a name cannot step to another folder.
        require(name.isNotBlank() && name != "." && name != ".." && !name.contains('/') && !name.contains('\u0000')) {
            tr(R.string.err_invalid_name)
        }
        // The joined path is checked again because the named child may itself be a symlink that
        // leads out of the root.
        return folder(path).let { File(it, name).also { c -> if (!inside(c)) throw SecurityException(tr(R.string.err_path_outside)) } }
    }

    /**
     * listFiles returns null when the path is not a readable directory, which gives an empty list.
     * Folders sort first, then names case-insensitively.
     */
    fun list(path: String): List<Entry> =
        (folder(path).listFiles() ?: emptyArray())
            .map { Entry(it.name, it.isDirectory, if (it.isFile) it.length() else 0L, it.lastModified()) }
            .sortedWith(compareBy({ !it.dir }, { it.name.lowercase() }))

    fun createFolder(path: String, name: String) {
        val f = child(path, name)
        if (f.exists()) throw IllegalStateException(tr(R.string.err_exists, name))
        check(f.mkdir()) { tr(R.string.err_mkdir) }
    }

    fun createFile(path: String, name: String) {
        check(child(path, name).createNewFile()) { tr(R.string.err_exists, name) }
    }

    fun rename(path: String, name: String, newName: String) {
        val dest = child(path, newName)
        if (dest.exists()) throw IllegalStateException(tr(R.string.err_exists, newName))
        check(child(path, name).renameTo(dest)) { tr(R.string.err_rename) }
    }

    fun delete(path: String, name: String) {
        val f = child(path, name)
        val ok = if (f.isDirectory) {
            // Recursive delete of a folder via the system rm binary.
            ProcessBuilder("/system/bin/rm", "-rf", f.path).start().waitFor() == 0
        } else {
            f.delete()
        }
        // Both results are checked, so a delete that reports success but leaves the entry behind
        // still fails.
        if (!ok || f.exists()) throw IllegalStateException(tr(R.string.err_delete, name))
    }

    /** Read a text file for the in-panel editor. Returns null if too large or binary. */
    fun readText(path: String, name: String): String? {
        val f = child(path, name)
        // The size is checked before reading, so files over 512 KiB (524,288 bytes) are never
        // loaded.
        if (!f.isFile || f.length() > MAX_EDIT_BYTES) return null
        val bytes = f.readBytes()
        // Any NUL byte in the file implies binary.
        if (bytes.any { it.toInt() == 0 }) return null
        return String(bytes, Charsets.UTF_8)
    }

    fun writeText(path: String, name: String, text: String) {
        val f = child(path, name)
        f.writeText(text)
    }

    /** Copy a site file out to [output] and close it. */
    fun export(path: String, name: String, output: OutputStream) {
        val f = child(path, name)
        check(f.isFile) { tr(R.string.err_not_file, name) }
        output.use { o -> f.inputStream().use { i -> i.copyTo(o) } }
    }

    /**
     * Compress a site directory into a ZIP stream for download. The directory
     * itself is stored under [name], with its contents below it. Symlinks are
     * skipped, matching the confinement rule.
     */
    fun exportZip(path: String, name: String, output: OutputStream) {
        val dir = child(path, name)
        check(dir.isDirectory) { tr(R.string.err_not_folder, name) }
        // An already-buffered stream is not wrapped a second time.
        ZipOutputStream(output.let { if (it is BufferedOutputStream) it else BufferedOutputStream(it, 8192) }).use { zos ->
            addToZip(zos, dir, name)
        }
    }

    private fun addToZip(zos: ZipOutputStream, file: File, entryName: String) {
        // This is checked before isDirectory/isFile, which follow links.
        if (Files.isSymbolicLink(file.toPath())) return  // don't follow symlinks
        if (file.isDirectory) {
            // The trailing "/" marks a directory entry in the ZIP.
            zos.putNextEntry(ZipEntry("$entryName/"))
            zos.closeEntry()
            // Sorting by name gives the archive a stable entry order.
            for (child in (file.listFiles() ?: emptyArray()).sortedBy { it.name }) {
                addToZip(zos, child, "$entryName/${child.name}")
            }
        } else if (file.isFile) {
            val entry = ZipEntry(entryName).apply { time = file.lastModified() }
            zos.putNextEntry(entry)
            file.inputStream().use { it.copyTo(zos) }
            zos.closeEntry()
        }
    }

    /** Outcome of a ZIP extraction: how many files were written vs skipped. */
    data class Unzipped(val extracted: Int, val skipped: Int)

    /**
     * Extract a .zip site archive into the site directory [path]. Adds files
     * WITHOUT removing anything that's already there, and never overwrites an
     * existing file — a duplicate is skipped (counted).
     * Each entry is confined to the site root (zip-slip / path-traversal guard);
     * unsafe or suspicious entries abort the import with an error.
     */
    fun unzip(path: String, name: String): Unzipped {
        val zipFile = child(path, name)
        /**
         * This is canonical so it compares like-for-like with each canonical entry path.
         */
        val siteDir = folder(path).canonicalFile
        var extracted = 0
        var skipped = 0
        var totalBytes = 0L
        var createdDirs = 0
        ZipInputStream(zipFile.inputStream().buffered()).use { zis ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val entry = zis.nextEntry ?: break
                // Canonicalising resolves "../" segments in the entry name before the prefix check
                // below.
                val out = File(siteDir, entry.name).canonicalFile
                // An entry resolving to the site dir itself (e.g. "./") is ignored.
                if (out == siteDir) continue
                // Zip-slip guard: the entry must resolve strictly inside the site dir.
                if (!out.path.startsWith(siteDir.path + File.separator))
                    throw SecurityException(tr(R.string.err_zip_escape, entry.name))
                // Only files count towards the limit, including skipped ones; directory entries do
                // not.
                if (extracted + skipped >= MAX_UNZIP_ENTRIES) throw IllegalStateException(tr(R.string.err_zip_too_many))
                if (entry.isDirectory) {
                    out.mkdirs(); createdDirs++; continue
                }
                if (out.exists()) { skipped++; continue }   // never overwrite
                out.parentFile?.mkdirs()
                out.outputStream().use { os ->
                    while (true) {
                        val n = zis.read(buf); if (n < 0) break
                        // This counts the bytes actually decompressed across the whole archive,
                        // not the size an entry declares.
                        totalBytes += n
                        if (totalBytes > MAX_UNZIP_BYTES)
                            throw IllegalStateException(tr(R.string.err_zip_too_big))
                        os.write(buf, 0, n)
                    }
                }
                extracted++
            }
        }
        // An archive that yields no entries at all is treated as not being a zip.
        if (extracted == 0 && skipped == 0 && createdDirs == 0)
            throw IllegalStateException(tr(R.string.err_zip_invalid, name))
        return Unzipped(extracted, skipped)
    }

    /** Copy an imported stream into the site dir at [name]. Never overwrites. */
    fun import_(path: String, name: String, input: InputStream) {
        val f = child(path, name)
        if (f.exists()) throw IllegalStateException(tr(R.string.err_exists, name))
        input.use { i -> f.outputStream().use { o -> i.copyTo(o) } }
    }

    companion object {
        /** Max size the in-panel editor will open (bytes). */
        const val MAX_EDIT_BYTES = 512 * 1024

        // Bounds against zip bombs (a tiny archive declaring huge/many entries that
        // fills device storage on extraction).
        private const val MAX_UNZIP_ENTRIES = 100_000
        /**
         * The L suffix keeps this in Long; 4 * 1024^3 = 4,294,967,296 would overflow Int.
         */
        private const val MAX_UNZIP_BYTES = 4L * 1024 * 1024 * 1024  // 4 GiB decompressed
    }
}
