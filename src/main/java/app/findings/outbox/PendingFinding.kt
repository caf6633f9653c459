package app.findings.outbox

import org.json.JSONObject

/** One finding waiting to be reported, with the model judgement that produced it. */
data class PendingFinding(
    val id: String,
    val enrollmentId: String,
    val modelName: String,
    val modelVersion: String,
    val threshold: Float,
    val finding: MediaFinding,
) {
    /** Equal only for the same enrollment, model name, model version and threshold. */
    fun dedupeKey(): String = "$enrollmentId|$modelName|$modelVersion|$threshold"

    /**
     * Floats are widened to doubles here and narrowed back in read(), which round-trips exactly,
     * so a threshold of 0.7f gives the same dedupe key after reload.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("enrollment", enrollmentId)
        .put("model_name", modelName)
        .put("model_version", modelVersion)
        .put("threshold", threshold.toDouble())
        .put("content_hash", finding.contentHash)
        .put("kind", finding.kind)
        .put("confidence", finding.confidence.toDouble())
        .put("found_at", finding.foundAtMillis)
        .put("modified_at", finding.fileModifiedMillis)
        // The video sampling shape.
        .put("frames_sampled", finding.framesSampled)
        .put("frames_flagged", finding.framesFlagged)
}
