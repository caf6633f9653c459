package app.findings.outbox

import org.json.JSONObject

/**
 * A pending source deletion: the source, the enrollment that held it, and its
 * content hash.
 */
data class SourceTombstone(
    val id: String,
    val enrollmentId: String,
    val contentHash: String,
) {
    /**
     * These keys must match the ones DeletionQueue.readTombstones reads back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("enrollment", enrollmentId)
        .put("content_hash", contentHash)
}
