package app.findings.outbox

/** What one scan pass looked at, skipped and found, and whether it finished. */
data class ScanPass(
    val looked: Int,
    val skipped: Map<String, Int>,
    val findings: List<MediaFinding>,
    val finished: Boolean,
    val unavailable: String?,
)
