package app.findings.outbox

/**
 * The rows one scan managed to read, newest first, or — when media access was
 * withdrawn part-way through — no rows and the [unavailable] reason.
 */
data class LibraryPage(
  val items: List<LibraryItem> = emptyList(),
  val unavailable: String? = null,
)
