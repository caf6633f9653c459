package app.findings.outbox

import android.media.MediaMetadataRetriever
import app.metadata.MetadataWriter
import app.prefs.CounterStore

// Mode 0 points a MediaMetadataRetriever at [source]. Mode 1 stores [source] in a
// CounterStore under MetadataWriter's key and hands both on to MetadataWriter.
internal class MetadataSourceCallback private constructor(
  private val mode: Int,
  private val source: String,
) : (Any?) -> Any? {
  constructor(source: String) : this(0, source)

  /**
   * The writer argument only selects mode 1, and its value is never read.
   */
  constructor(@Suppress("UNUSED_PARAMETER") writer: MetadataWriter, source: String) : this(1, source)

  /**
   * Mode 0 returns setDataSource's result, and mode 1 always returns null.
   */
  override fun invoke(value: Any?): Any? = when (mode) {
    0 -> (value as MediaMetadataRetriever).setDataSource(source)
    else -> {
      val store = value as CounterStore
      store.set(MetadataWriter.SOURCE_KEY, source)
      MetadataWriter.applySource(store, source)
      null
    }
  }
}
