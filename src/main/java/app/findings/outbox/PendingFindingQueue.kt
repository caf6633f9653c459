/*
 * Keeps pending findings in one JSON array file. Each public operation except read and write takes
 * the same lock and does a full read-modify-write: read the whole array, filter or extend it, then
 * rewrite it. read turns an unrecovered leftover, an unreadable file or any malformed entry into
 * FindingOutbox.StorageUnavailable, so a damaged queue is never rewritten as if it were empty.
 * write serialises each finding with toJson into a temp file and swaps it in with
 * AtomicFiles.replace. enqueue and removeReported report failure as false, while countFor and
 * findingGroup let the exception through.
 */
package app.findings.outbox

import android.util.Log
import com.brinovel.media.FindingOutbox
import java.io.File
import java.io.IOException
import org.json.JSONArray

/**
 * Findings waiting to be reported, kept as a JSON array. A finding already queued with the same
 * enrollment, content hash and dedupe key is not added again, and the queue holds at most 500.
 * Any unreadable or incomplete entry raises [FindingOutbox.StorageUnavailable] instead of reading
 * as an empty queue.
 */
class PendingFindingQueue(private val file: File) {
    private val lock = Any()

    /**
     * Returns true when nothing needed adding or the write succeeded. Returns false when the queue
     * could not be read, would exceed 500 entries, or could not be written.
     */
    fun enqueue(additions: List<PendingFinding>): Boolean = synchronized(lock) {
        if (additions.isEmpty()) return true
        val pending = try {
            read()
        } catch (_: FindingOutbox.StorageUnavailable) {
            return false
        }
        // A finding counts as queued only when enrollment, content hash and dedupe key all match.
        // The same hash under another model version or threshold is added.
        val seen = pending.map { Triple(it.enrollmentId, it.finding.contentHash, it.dedupeKey()) }.toSet()
        val fresh = additions.filterNot {
            Triple(it.enrollmentId, it.finding.contentHash, it.dedupeKey()) in seen
        }
        if (fresh.isEmpty()) return true
        // The cap is all or nothing: with 495 queued and 6 fresh, none are added, even though 5
        // would fit.
        if (pending.size + fresh.size > 500) {
            Log.w("HearthMapScan", "the pending queue is full; not accepting more findings")
            return false
        }
        // New findings go after the existing ones, so the oldest entry stays first. findingGroup
        // uses that first entry as its anchor.
        return write(pending + fresh)
    }

    @Throws(FindingOutbox.StorageUnavailable::class)
    fun countFor(enrollmentId: String): Int = synchronized(lock) {
        read().count { it.enrollmentId == enrollmentId }
    }

    /**
     * The first pending finding of [enrollmentId] together with up to 200 of its findings that share
     * its dedupe key, or null when none is pending.
     */
    @Throws(FindingOutbox.StorageUnavailable::class)
    fun findingGroup(enrollmentId: String): FindingSummary? = synchronized(lock) {
        val pending = read().filter { it.enrollmentId == enrollmentId }
        // The anchor is the oldest queued finding of this enrollment. Only findings sharing its
        // model name, version and threshold join the group. Others wait for a later call, after
        // these are removed.
        val anchor = pending.firstOrNull() ?: return@synchronized null
        val key = anchor.dedupeKey()
        val group = pending.filter { it.dedupeKey() == key }
        // The group includes the anchor itself and keeps the first 200 matches in queue order.
        FindingSummary(
            anchor.enrollmentId,
            anchor.modelName,
            anchor.modelVersion,
            anchor.threshold,
            group.take(200),
        )
    }

    /** Drops the reported ids of [enrollmentId] from the queue in one locked rewrite. */
    fun removeReported(enrollmentId: String, ids: List<String>): Boolean = synchronized(lock) {
        if (ids.isEmpty()) return true
        val pending = try {
            read()
        } catch (_: FindingOutbox.StorageUnavailable) {
            // Leave the rows in place rather than rewrite a queue that could not be read.
            return false
        }
        val reported = ids.toSet()
        // Only ids belonging to this enrollment are removed. Listed ids that are absent or belong
        // to another enrollment are ignored.
        val remaining = pending.filterNot { it.enrollmentId == enrollmentId && it.id in reported }
        return if (remaining.size != pending.size) write(remaining) else true
    }

    /** Removes every pending finding. True when the file is gone or has been rewritten empty. */
    fun clear(): Boolean = synchronized(lock) {
        // Deleting is tried first. An empty array is written only when the delete fails, and read
        // parses that as an empty queue.
        if (!file.exists() || file.delete()) return true
        return write(emptyList()).also { cleared ->
            if (!cleared) Log.w("HearthMapScan", "the pending queue could not be cleared")
        }
    }

    @Throws(FindingOutbox.StorageUnavailable::class)
    fun read(): List<PendingFinding> {
        // A leftover that could not be recovered stops the read instead of trusting whatever file
        // is present.
        if (AtomicFiles.recover(file) == RecoveryResult.UNRECOVERED) {
            throw FindingOutbox.StorageUnavailable("a previous pending queue could not be recovered")
        }
        // A missing file is an empty queue, not an error.
        if (!file.isFile) return emptyList()
        val text = try {
            file.readText()
        } catch (_: IOException) {
            throw FindingOutbox.StorageUnavailable("the pending queue could not be read")
        }
        val array = try {
            JSONArray(text)
        } catch (_: Exception) {
            throw FindingOutbox.StorageUnavailable("the pending queue is corrupt")
        }
        val result = ArrayList<PendingFinding>()
        for (i in 0 until array.length()) {
            val record = try {
                array.getJSONObject(i)
            } catch (_: Exception) {
                throw FindingOutbox.StorageUnavailable("the pending queue holds an entry that is not a finding")
            }
            val contentHash = record.optString("content_hash")
            val kind = record.optString("kind")
            val id = record.optString("id")
            // One entry without an id, without a 64-character hash, or with a kind other than
            // photo or video fails the whole read, so no rewrite can silently drop rows.
            if (id.isEmpty() || contentHash.length != 64 || (kind != "photo" && kind != "video")) {
                throw FindingOutbox.StorageUnavailable("the pending queue holds an unreadable finding")
            }
            // Missing fields fall back to defaults: model name and version become "none",
            // threshold and confidence 0, frame counts 1, and the enrollment the empty string.
            result.add(
                PendingFinding(
                    id = id,
                    enrollmentId = record.optString("enrollment"),
                    modelName = record.optString("model_name", "none"),
                    modelVersion = record.optString("model_version", "none"),
                    threshold = record.optDouble("threshold", 0.0).toFloat(),
                    finding = MediaFinding(
                        contentHash = contentHash,
                        kind = kind,
                        confidence = record.optDouble("confidence", 0.0).toFloat(),
                        foundAtMillis = record.optLong("found_at"),
                        fileModifiedMillis = record.optLong("modified_at"),
                        framesSampled = record.optInt("frames_sampled", 1),
                        framesFlagged = record.optInt("frames_flagged", 1),
                    ),
                ),
            )
        }
        return result
    }

    fun write(pending: List<PendingFinding>): Boolean {
        val temp = File(file.parentFile, "${file.name}.tmp")
        return try {
            file.parentFile?.mkdirs()
            val out = JSONArray()
            for (item in pending) {
                out.put(item.toJson())
            }
            temp.writeText(out.toString())
            AtomicFiles.replace(temp, file)
            true
        } catch (_: IOException) {
            Log.w("HearthMapScan", "the pending queue could not be written")
            temp.delete()
            // The temp file is removed and false is returned, which enqueue, removeReported and
            // clear pass on as failure.
            false
        } catch (_: SecurityException) {
            temp.delete()
            false
        }
    }
}
