package activity

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The persisted motion session and its transition log, both in the `brinovel.motion` preferences,
 * so clearing the session also drops its log. The object is the lock for changes to them.
 */
object MotionStorage {

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("brinovel.motion", Context.MODE_PRIVATE)

    /** The stored session, or null when none is running. */
    fun loadSession(context: Context): MotionSession? {
        val prefs = prefs(context)
        val owner = prefs.getString("owner", null) ?: return null
        return MotionSession(
            owner = owner,
            epoch = prefs.getInt("epoch", 0),
            collection = prefs.getInt("collection", 0),
            activeSinceMs = prefs.getLong("active_since_ms", 0L),
            anchorWallMs = prefs.getLong("anchor_wall_ms", 0L),
            anchorMonoMs = prefs.getLong("anchor_mono_ms", 0L),
        )
    }

    fun currentSession(context: Context): MotionSession? = loadSession(context)

    /** Clears the stored session and its log, only when the session is the one [key] names. */
    fun clearSession(context: Context, key: String) = synchronized(this) {
        if (loadSession(context)?.key() == key) prefs(context).edit().clear().commit()
    }

    fun readLog(context: Context): MotionLog {
        val stored = prefs(context).getString("log", null) ?: return MotionLog()
        val json = JSONObject(stored)
        val array = json.getJSONArray("transitions")
        val transitions = (0 until array.length()).mapTo(ArrayList()) { i ->
            val entry = array.getJSONObject(i)
            ActivityTransition(entry.getLong("t"), entry.getString("activity"), entry.getString("kind"))
        }
        return MotionLog(transitions, json.optLong("truncated_before_ms", 0L))
    }

    fun writeLog(context: Context, log: MotionLog) {
        val array = JSONArray()
        for (transition in log.transitions) {
            array.put(
                JSONObject()
                    .put("t", transition.timestampMs)
                    .put("activity", transition.activity)
                    .put("kind", transition.kind),
            )
        }
        val json = JSONObject().put("transitions", array).put("truncated_before_ms", log.truncatedBeforeMs)
        prefs(context).edit().putString("log", json.toString()).commit()
    }
}
