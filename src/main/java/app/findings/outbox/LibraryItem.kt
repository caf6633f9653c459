package app.findings.outbox

import android.net.Uri

/**
 * One photo or video row read from the phone's media library.
 *
 * [modifiedMillis] is the row's date_modified in milliseconds, [path] its _data
 * column when the provider exposes one (otherwise null), and [at] the row's
 * position: its date_modified in seconds and its _id.
 */
data class LibraryItem(
  val uri: Uri?,
  val kind: String,
  val sizeBytes: Long,
  val modifiedMillis: Long,
  val path: String?,
  val at: MediaPosition?,
)
