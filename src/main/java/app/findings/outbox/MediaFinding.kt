package app.findings.outbox

/**
 * The minimum record the parent needs: enough to recognise the file again and
 * to say what was found and how sure. No path, no pixels, no copy of anything.
 */
data class MediaFinding(
    val contentHash: String,
    val kind: String,
    val confidence: Float,
    val foundAtMillis: Long,
    val fileModifiedMillis: Long,
    val framesSampled: Int,
    val framesFlagged: Int,
)
