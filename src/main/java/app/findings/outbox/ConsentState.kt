package app.findings.outbox

/** Parent and child consent, with the agreed disclosure, the media kinds and the instruction version. */
data class ConsentState(
    val parentEnabled: Boolean,
    val childAcknowledged: Boolean,
    val agreedDisclosure: Int,
    val kinds: MediaScanKinds,
    val instructionVersion: Int,
    val instructionAtMillis: Long,
)
