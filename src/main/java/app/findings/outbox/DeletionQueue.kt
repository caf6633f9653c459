package app.findings.outbox

import android.util.Log
import com.brinovel.media.SourceTombstones.StorageUnavailable
import java.io.File
import java.io.IOException
import org.json.JSONArray

/**
 * The persisted list of pending source deletions, written atomically to its
 * own file.
 */
internal class DeletionQueue(private val file: File) {
    // Serializes every read-modify-write of the queue file.
    private val lock = Any()

    /**
     * At most [MAX_BATCH] queued deletions of the given enrollment, oldest first,
     * or `null` if it has none. Throws [StorageUnavailable] if the queue cannot
     * be read.
     */
    fun tombstonesFor(enrollmentId: String): TombstoneBatch? = synchronized(lock) {
        // The filter runs before take, so the limit counts only this enrollment's entries. For
        // example, 250 queued for it yields the first 200 in file order.
        val mine = readTombstones().filter { it.enrollmentId == enrollmentId }.take(MAX_BATCH)
        if (mine.isEmpty()) null else TombstoneBatch(enrollmentId, mine)
    }

    /** Throws [StorageUnavailable] if the queue cannot be read. */
    fun readTombstones(): List<SourceTombstone> {
        // Recovery runs before the existence check, so an unrecovered write is never read as an
        // empty queue.
        if (AtomicFiles.recover(file) == RecoveryResult.UNRECOVERED) {
            // A previous write could not be recovered, so the queue's contents
            // are unknown rather than empty.
            throw StorageUnavailable("a previous deletion queue could not be recovered")
        }
        // No file means nothing is queued.
        if (!file.isFile) return emptyList()
        val text = try {
            file.readText()
        } catch (_: IOException) {
            throw StorageUnavailable("the deletion queue could not be read")
        }
        val entries = try {
            JSONArray(text)
        } catch (_: Exception) {
            throw StorageUnavailable("the deletion queue is corrupt")
        }
        // One bad entry fails the whole read rather than being skipped, so no deletion is silently
        // lost.
        return (0 until entries.length()).map {
            val entry = try {
                entries.getJSONObject(it)
            } catch (_: Exception) {
                throw StorageUnavailable("the deletion queue holds an entry that is not one")
            }
            val sourceId = entry.optString("id")
            val enrollmentId = entry.optString("enrollment")
            val contentHash = entry.optString("content_hash")
            // Every field is required; the content hash must be 64 characters long.
            SourceTombstone(sourceId, enrollmentId, contentHash).takeIf {
                // optString returns an empty string for a missing key, so an absent field fails
                // these checks.
                sourceId.isNotEmpty() && enrollmentId.isNotEmpty() && contentHash.length == 64
            } ?: throw StorageUnavailable("the deletion queue holds an unreadable entry")
        }
    }

    /**
     * Empties the queue: deletes the file or, if it cannot be deleted, writes an
     * empty list in its place.
     */
    fun clearQueue(): Boolean = synchronized(lock) {
        try {
            // A missing file already counts as an empty queue.
            if (!file.exists() || file.delete()) return true
        } catch (_: SecurityException) {
            return false
        }
        // The file could not be deleted: commit an empty queue over it instead.
        writeTombstones(emptyList()).also {
            if (!it) Log.w(TAG, "the deletion queue could not be cleared")
        }
    }

    /** Writes the list atomically, so a crash mid-write cannot erase it. */
    fun writeTombstones(entries: List<SourceTombstone>): Boolean {
        val tmp = File(file.parentFile, file.name + ".tmp")
        return try {
            file.parentFile?.mkdirs()
            val array = JSONArray()
            for (entry in entries) array.put(entry.toJson())
            tmp.writeText(array.toString())
            // The old file is replaced only after the new contents are fully written to .tmp.
            AtomicFiles.replace(tmp, file)
            true
        } catch (_: IOException) {
            tmp.delete()
            false
        } catch (_: SecurityException) {
            tmp.delete()
            false
        }
    }

    companion object {
        private const val TAG = "ExampleMedia"

        /** The most deletions handed out in one batch. */
        const val MAX_BATCH = 200
    }
}
