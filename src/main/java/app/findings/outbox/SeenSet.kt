package app.findings.outbox

import java.io.File
import java.io.IOException

/**
 * Content hashes already judged, stored with the fingerprint of the model that judged them;
 * a different fingerprint clears them.
 */
class SeenSet(private val file: File) {
    private var loaded = false
    private var hashes = LinkedHashSet<String>()
    private var fingerprint = ""

    /** Forgets every hash and the fingerprint, and deletes the file. */
    fun reset() {
        hashes = LinkedHashSet()
        fingerprint = ""
        // Marked loaded so a later load() cannot bring back hashes from a file that failed to
        // delete.
        loaded = true
        try {
            file.delete()
        } catch (_: SecurityException) {
        }
    }

    fun load() {
        if (loaded) return
        loaded = true
        try {
            if (!file.isFile) return
            for (line in file.readLines()) {
                if (line.startsWith("#model ")) {
                    fingerprint = line.removePrefix("#model ").trim()
                } else if (line.length == 64) {
                    hashes.add(line)
                }
            }
        } catch (_: IOException) {
            // Nothing seen.
        }
    }

    /** Clears the hashes and saves when the fingerprint changes. */
    fun update(fingerprint: String) {
        load()
        // An unchanged fingerprint keeps the hashes; with no file the stored fingerprint is empty,
        // so any named one clears and saves.
        if (this.fingerprint == fingerprint) return
        hashes = LinkedHashSet()
        this.fingerprint = fingerprint
        save()
    }

    fun save() {
        try {
            file.parentFile?.mkdirs()
            val body = hashes.joinToString("\n")
            file.writeText(
                if (fingerprint.isNotEmpty()) "#model $fingerprint\n$body" else body,
            )
        } catch (_: IOException) {
        }
    }
}
