package app.findings.outbox

import app.convert.ImportState

/**
 * Staging was refused; [reason] says why.
 */
data class Refused(val reason: String) : ImportState()
