package events

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Event lists kept in the app's private preferences, each a JSON array under its own key. */
object EventLists {
    private const val PREFS = "brinovel.events"

    /** Appends [event] to the list under [key], keeping the newest [max]. */
    fun appendEvent(context: Context, key: String, event: JSONObject, max: Int) = synchronized(this) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = try {
            JSONArray(prefs.getString(key, "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
        stored.put(event)
        val kept = JSONArray()
        for (i in maxOf(0, stored.length() - max) until stored.length()) kept.put(stored.get(i))
        prefs.edit().putString(key, kept.toString()).commit()
    }

    fun readEvents(context: Context, key: String): JSONArray =
        JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "[]"))
}
