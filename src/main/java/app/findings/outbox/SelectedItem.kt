package app.findings.outbox

/** A selected item: its URI, its kind and whether it was persisted. */
data class SelectedItem(
    val uri: String,
    val kind: String,
    val persisted: Boolean,
)
