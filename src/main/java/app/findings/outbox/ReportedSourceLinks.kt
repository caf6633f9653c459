package app.findings.outbox

import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Reported-source links: each line of the file holds two keys and a 64-character content hash,
 * separated by spaces.
 */
class ReportedSourceLinks(private val file: File) {
    /**
     * Set before any read and by clear(), so a failed read or a file that would not delete is
     * never loaded again later.
     */
    private var loaded = false
    private val links = LinkedHashMap<Pair<String, String>, String>()

    /** Forgets every link and deletes the file; false when the file could not be deleted. */
    fun clear(): Boolean {
        loaded = true
        links.clear()
        return try {
            if (!file.exists() || file.delete()) {
                true
            } else {
                Log.w("HearthMapScan", "the reported-source links could not be cleared")
                false
            }
        } catch (e: SecurityException) {
            false
        }
    }

    /** Removes the links of [hash] paired with each of [sources], saving only when one was present. */
    fun removeLinks(hash: String, sources: List<String>) {
        load()
        val links = sources.map { source -> hash to source }
        // When none of the pairs is present the file is not rewritten.
        if (links.none { it in this.links }) return
        for (link in links) this.links.remove(link)
        save()
    }

    fun load() {
        if (loaded) return
        loaded = true
        try {
            AtomicFiles.recover(file)
            if (!file.isFile) return
            for (line in file.readLines()) {
                val parts = line.split(" ")
                // Lines without exactly three fields or a 64-character hash are skipped instead of
                // failing the load.
                if (parts.size != 3 || parts[2].length != 64) continue
                links[parts[0] to parts[1]] = parts[2]
            }
        } catch (_: IOException) {
            // Nothing recorded.
        }
    }

    fun save(): Boolean {
        val temp = File(file.parentFile, "${file.name}.tmp")
        return try {
            file.parentFile?.mkdirs()
            temp.writeText(links.entries.joinToString("\n") { "${it.key.first} ${it.key.second} ${it.value}" })
            // The new text goes to a sibling temp file first, so a failed write leaves the
            // previous file in place.
            AtomicFiles.replace(temp, file)
            true
        } catch (_: IOException) {
            temp.delete()
            false
        }
    }
}
