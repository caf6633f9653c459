package app.findings.outbox

/**
 * One enrollment's batch of tombstone [entries].
 */
internal data class TombstoneBatch(val enrollmentId: String, val entries: List<Any>)
