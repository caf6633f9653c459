package app.findings.outbox

import app.convert.ImportState
import app.convert.StagedRelease

/**
 * Staging worked; [staged] is what was staged.
 */
data class Ready(val staged: StagedRelease) : ImportState()
