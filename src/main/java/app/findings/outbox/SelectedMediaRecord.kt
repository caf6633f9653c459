package app.findings.outbox

import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's current selection, as last written.
 *
 * [known] separates the two ways there can be no items: `true` is "the user
 * chose nothing" (a committed answer), `false` is "nothing is known about the
 * selection". An unknown selection is never treated as nothing chosen.
 */
data class SelectedMediaRecord(
    val items: List<SelectedItem> = emptyList(),
    val chosenAtMillis: Long = 0L,
    val known: Boolean = true,
) {
    /**
     * Only chosen_at and items are written; known is not part of this JSON.
     */
    fun toJson(): String {
        val array = JSONArray()
        for (item in items) {
            array.put(
                JSONObject()
                    .put("uri", item.uri)
                    .put("kind", item.kind)
                    .put("persisted", item.persisted),
            )
        }
        return JSONObject()
            .put("chosen_at", chosenAtMillis)
            .put("items", array)
            .toString()
    }

    /**
     * Both share chosenAtMillis 0 and no items, so only known tells them apart.
     */
    companion object {
        /** The user chose nothing. A committed answer. */
        val KNOWN_EMPTY = SelectedMediaRecord()

        /** Nothing about the selection is known, for instance because the file is unreadable. */
        val UNKNOWN_SELECTION = SelectedMediaRecord(known = false)
    }
}
