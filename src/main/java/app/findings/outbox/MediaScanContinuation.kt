package app.findings.outbox

import android.content.ContentUris
import android.provider.MediaStore
import android.util.Log
import app.media.LibraryScanner

/**
 * Reads each kind in [kinds] newest first (date_modified DESC, _id DESC), at most
 * 401 rows per kind, starting strictly after the position saved for that kind,
 * and yields the rows. A kind whose page comes back short has been read to the
 * end, so its saved position is dropped. If media access is withdrawn during the
 * pass, [onError] gets the reason and the pass stops.
 */
internal suspend fun SequenceScope<LibraryItem>.scanMedia(
  kinds: List<String>,
  host: com.facebook.react.devsupport.x_2,
  onError: (String) -> kotlin.Unit,
) {
  val index = host.c as ModelIndex?
  for (kind in kinds) {
    val saved = index?.stamps?.get(kind)
    val scanner = host.b as LibraryScanner
    val uri = if (kind == "photo") {
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    } else {
      MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    }
    val projection = arrayOf("_id", "_size", "date_modified", "_data")
    // Continue strictly after the saved row in the newest-first order.
    val selection = if (saved != null) "date_modified < ? OR (date_modified = ? AND _id < ?)" else null
    // Seconds fill the first two placeholders and _id the third. For a saved (1700, 42), rows at
    // 1700 come back only if their _id is below 42.
    val selectionArgs = saved?.let {
      arrayOf(it.modifiedSeconds.toString(), it.modifiedSeconds.toString(), it.recordId.toString())
    }
    val items = ArrayList<LibraryItem>()
    // A null cursor gives an empty page, which counts as short and drops the saved position.
    val page = try {
      scanner.access.context.contentResolver
        .query(uri, projection, selection, selectionArgs, "date_modified DESC, _id DESC")
        ?.use { cursor ->
          val idColumn = cursor.getColumnIndexOrThrow("_id")
          val sizeColumn = cursor.getColumnIndexOrThrow("_size")
          val modifiedColumn = cursor.getColumnIndexOrThrow("date_modified")
          // The return value is -1 when the provider has no _data column, and path is then null.
          val dataColumn = cursor.getColumnIndex("_data")
          // One page holds at most 401 rows.
          while (cursor.moveToNext() && items.size < 401) {
            val id = cursor.getLong(idColumn)
            val modifiedSeconds = cursor.getLong(modifiedColumn)
            val itemUri = ContentUris.withAppendedId(uri, id)
            val size = cursor.getLong(sizeColumn)
            val path = if (dataColumn >= 0) cursor.getString(dataColumn) else null
            // Seconds become milliseconds: 1,700,000,000 s gives 1,700,000,000,000 ms.
            items.add(
              LibraryItem(itemUri, kind, size, 1000L * modifiedSeconds, path, MediaPosition(modifiedSeconds, id)),
            )
          }
        }
      LibraryPage(items)
    } catch (e: SecurityException) {
      Log.i("BrinoVelMedia", "media access was withdrawn during a pass")
      LibraryPage(
        unavailable = "This phone stopped letting BrinoVel see its pictures part-way through, " +
          "so this check is not the whole picture.",
      )
    }
    page.unavailable?.let {
      onError(it)
      // This ends the whole pass. No rows from this kind are yielded, and later kinds are not
      // read.
      return
    }
    yieldAll(page.items)
    // A full page keeps its saved position. The index is saved only when a position was actually
    // removed.
    if (page.items.size < 401 && index != null) {
      if (index.stamps.remove(kind) != null) index.save()
    }
  }
}
