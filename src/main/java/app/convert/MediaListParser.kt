package app.convert

import app.findings.outbox.SelectedItem
import app.findings.outbox.SelectedMediaRecord
import org.json.JSONArray
import org.json.JSONObject

object MediaListParser {
    // Parses {"items":[{"uri","kind","persisted"}],"chosen_at":<ms>}. Keeps only items with a non-empty
    // uri and a "photo" or "video" kind; a record that fails to parse yields UNKNOWN_SELECTION.
    fun parseMediaList(json: String): SelectedMediaRecord = try {
        val obj = JSONObject(json)
        // A missing items array gives an empty item list, not UNKNOWN_SELECTION.
        val arr = obj.optJSONArray("items") ?: JSONArray()
        // A non-object element throws here, so one bad entry discards the whole record.
        val items = (0 until arr.length()).map { arr.getJSONObject(it) }.mapNotNull { o ->
            val uri = o.optString("uri")
            val kind = o.optString("kind")
            if (uri.isNotEmpty() && (kind == "photo" || kind == "video"))
                SelectedItem(uri, kind, o.optBoolean("persisted", false))
            else null
        }
        // Absent chosen_at becomes 0.
        SelectedMediaRecord(items, obj.optLong("chosen_at", 0L))
    } catch (_: Exception) { SelectedMediaRecord.UNKNOWN_SELECTION }
}
