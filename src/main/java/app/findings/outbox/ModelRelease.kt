package app.findings.outbox

/** One model image, as released: named by version and by its own hash. */
data class ModelRelease(
    val name: String,
    val version: String,
    val url: String,
    val sha256: String,
    val runtime: RuntimeType,
    val card: String,
)
