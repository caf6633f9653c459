package app.findings.outbox

import java.util.HashMap

/**
 * The outcome of one traversal pass: how many candidates it [looked] at, what it
 * [skipped], whether it [finished], and the reason it could not go on
 * ([unavailable]), or null.
 */
internal data class TraversalResult(
  val looked: Int,
  val skipped: HashMap<String, Any>,
  val finished: Boolean,
  val unavailable: String?,
)
