/*
 * Keeps per-path stamps (last-modified time and sequence) in a text file, optionally headed by a
 * "#model name" line. Both are loaded once at construction. setModel compares the recorded model
 * with the current one and, on a change, empties the stamps, remembers the old name and saves.
 * save rewrites the whole file through a sibling temp file and AtomicFiles.replace. reset clears
 * memory and deletes the file without saving.
 */
package app.findings.outbox

import java.io.File
import java.io.IOException

/**
 * Per-path stamps, stored with the name of the model they were made under; a change of model
 * drops every stamp.
 */
class ModelIndex(private val file: File) {
    /**
     * Each field reads the file separately. A missing or unreadable file gives an empty map and an
     * empty name.
     */
    private var stamps = readStamps()
    private var modelName = readModelName()

    /**
     * Held only in memory, never written to the file, so each new instance starts with an empty
     * value until setModel sees a change.
     */
    var previousModel: String = ""
        private set

    private fun readStamps(): HashMap<String, MediaPosition> {
        val map = HashMap<String, MediaPosition>()
        return try {
            AtomicFiles.recover(file)
            if (file.isFile) {
                for (line in file.readLines()) {
                    val parts = line.split(",")
                    // The "#model" header line splits into fewer than three parts and is skipped
                    // here, as is any line whose numbers fail to parse.
                    if (parts.size != 3) continue
                    val lastModified = parts[1].toLongOrNull() ?: continue
                    val sequence = parts[2].toLongOrNull() ?: continue
                    map[parts[0]] = MediaPosition(lastModified = lastModified, sequence = sequence)
                }
            }
            map
        } catch (_: IOException) {
            HashMap()
        }
    }

    private fun readModelName(): String = try {
        AtomicFiles.recover(file)
        if (file.isFile) {
            file.readLines().firstOrNull { it.startsWith("#model ") }
                ?.removePrefix("#model ")?.trim().orEmpty()
        } else {
            ""
        }
    } catch (_: IOException) {
        ""
    }

    /** Forgets the stamps and the model, and deletes the file. */
    fun reset() {
        stamps = HashMap()
        previousModel = ""
        modelName = ""
        try {
            file.delete()
        } catch (_: SecurityException) {
        }
    }

    /** Drops the stamps and saves when the model differs from the recorded one. */
    fun setModel(model: String) {
        // Example: with "a" recorded, setModel("b") empties the stamps, sets previousModel to "a"
        // and saves a file holding only "#model b". A second setModel("b") returns here.
        if (modelName == model) return
        stamps = HashMap()
        previousModel = modelName
        modelName = model
        save()
    }

    fun save() {
        val body = stamps.entries.joinToString("\n") { (path, position) ->
            "$path,${position.lastModified},${position.sequence}"
        }
        // With an empty model name no header is written, so readModelName later returns the empty
        // string.
        val out = if (modelName.isNotEmpty()) "#model $modelName\n$body" else body
        val temp = File(file.parentFile, "${file.name}.tmp")
        try {
            file.parentFile?.mkdirs()
            temp.writeText(out)
            AtomicFiles.replace(temp, file)
        } catch (_: IOException) {
            temp.delete()
        }
    }
}
