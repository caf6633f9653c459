package tracker

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.brinovel.location.FamilyLocationService
import org.json.JSONArray
import org.json.JSONObject

/**
 * The location tracker's stored state, its event log and the fixes it received, all in the app's
 * private preferences. Callers hold [lock] across a load, decision and save.
 */
object LocationTrackerStore {
    val lock = Any()
    private const val MAX_ENTRIES = 100

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("brinovel.location.tracker", Context.MODE_PRIVATE)

    fun loadState(context: Context): TrackerState {
        val prefs = prefs(context)
        val serviceState = prefs.getString("service_state", null)
            ?.let { name -> ServiceState.values().firstOrNull { it.name == name } } ?: ServiceState.OFF
        return TrackerState(
            TrackerState.Config(prefs.getBoolean("enabled", false), prefs.getLong("interval_s", 60L)),
            prefs.getLong("epoch", 0L),
            serviceState,
        )
    }

    fun saveState(context: Context, state: TrackerState) {
        prefs(context).edit()
            .putBoolean("enabled", state.config.isEnabled)
            .putLong("interval_s", state.config.interval)
            .putLong("epoch", state.epoch)
            .putString("service_state", state.serviceState.name)
            .commit()
    }

    /**
     * A restore may start location tracking again only with location access that holds in the
     * background (from Android Q, the background grant as well).
     */
    fun isRestoreAllowed(context: Context): Boolean {
        fun granted(permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        val location = granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(Manifest.permission.ACCESS_COARSE_LOCATION)
        return location &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
    }

    /** The stored service state as a log label, e.g. "foreground_service". */
    fun stateLabel(context: Context): String = loadState(context).serviceState.name.lowercase()

    fun logEvent(context: Context, kind: String, state: String, reason: String? = null) {
        val event = JSONObject().put("at", System.currentTimeMillis()).put("kind", kind).put("state", state)
        if (reason != null) event.put("reason", reason)
        append(context, "events", event)
    }

    fun events(context: Context): JSONArray = JSONArray(prefs(context).getString("events", "[]"))

    /** The service stopped itself on [error] while serving [epoch]. */
    fun recordStop(context: Context, epoch: Long, error: String) = synchronized(lock) {
        prefs(context).edit().putString("last_error", error).commit()
        logEvent(context, kind = "service", state = "stopped", reason = "$epoch:$error")
    }

    /** The location request for [epoch] failed with [error]. */
    fun recordError(context: Context, epoch: Long, error: String) = synchronized(lock) {
        prefs(context).edit().putString("last_error", error).commit()
        logEvent(context, kind = "error", state = stateLabel(context), reason = "$epoch:$error")
    }

    fun lastError(context: Context): String? = prefs(context).getString("last_error", null)

    private fun restartIntent(context: Context, epoch: Long): PendingIntent {
        val intent = Intent(context, FamilyLocationService::class.java).putExtra("epoch", epoch)
        return PendingIntent.getForegroundService(
            context, 4415, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Starts the service again with [epoch] once [intervalMs] has passed. */
    fun scheduleRestart(context: Context, epoch: Long, intervalMs: Long) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        alarms.set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + intervalMs,
            restartIntent(context.applicationContext, epoch),
        )
    }

    /** Cancels a scheduled restart, whatever epoch it carries. */
    fun clearRestart(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(restartIntent(context.applicationContext, 0L))
    }

    /** Stores the fixes, newest last, keeping the latest [MAX_ENTRIES]. */
    fun handleLocations(context: Context, locations: List<Location>) = synchronized(lock) {
        for (location in locations) {
            val fix = JSONObject()
                .put("latitude", location.latitude)
                .put("longitude", location.longitude)
                .put("time", location.time)
            if (location.hasAccuracy()) fix.put("accuracyM", location.accuracy.toDouble())
            append(context, "fixes", fix)
        }
    }

    fun fixes(context: Context): JSONArray = JSONArray(prefs(context).getString("fixes", "[]"))

    private fun append(context: Context, key: String, entry: JSONObject) = synchronized(lock) {
        val stored = JSONArray(prefs(context).getString(key, "[]")).put(entry)
        val kept = JSONArray()
        for (i in maxOf(0, stored.length() - MAX_ENTRIES) until stored.length()) kept.put(stored.get(i))
        prefs(context).edit().putString(key, kept.toString()).commit()
    }
}
