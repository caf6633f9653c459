/*
 * Receives the activity transitions Google Play services delivers for a motion session and appends
 * them to that session's log. The companion registers and removes the transition updates, one
 * PendingIntent per session key.
 */
package com.brinovel.motion

import activity.ActivityTransition
import activity.MotionStorage
import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.ActivityTransition as PlayTransition

class MotionActivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION || !ActivityTransitionResult.hasResult(intent)) return
        val key = intent.data?.lastPathSegment ?: return
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        synchronized(MotionStorage) {
            // Events for any session but the stored one are dropped.
            val session = MotionStorage.loadSession(context) ?: return
            if (session.key() != key) return
            val log = MotionStorage.readLog(context)
            for (event in result.transitionEvents) {
                // Event times are on the elapsed-realtime clock; the session's anchors map them
                // to wall-clock time.
                val wallMs = session.anchorWallMs + (event.elapsedRealTimeNanos / 1_000_000L - session.anchorMonoMs)
                val kind = if (event.transitionType == PlayTransition.ACTIVITY_TRANSITION_ENTER) "enter" else "exit"
                log.transitions.add(ActivityTransition(wallMs, activityName(event.activityType), kind))
            }
            MotionStorage.writeLog(context, log)
        }
    }

    companion object {
        private const val ACTION = "com.brinovel.motion.ACTIVITY_TRANSITION"

        /** The activities whose enter and exit transitions are recorded. */
        val TYPES = listOf(
            DetectedActivity.STILL,
            DetectedActivity.WALKING,
            DetectedActivity.RUNNING,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.IN_VEHICLE,
        )

        private fun activityName(type: Int): String = when (type) {
            DetectedActivity.STILL -> "still"
            DetectedActivity.WALKING -> "walking"
            DetectedActivity.RUNNING -> "running"
            DetectedActivity.ON_BICYCLE -> "on_bicycle"
            DetectedActivity.IN_VEHICLE -> "in_vehicle"
            else -> "unknown"
        }

        fun hasActivityPermission(context: Context): Boolean {
            // A runtime permission only from API 29; older versions need no grant.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
                PackageManager.PERMISSION_GRANTED
        }

        /** Any RuntimeException from the check counts as unavailable. */
        fun isPlayServicesAvailable(context: Context): Boolean =
            try {
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.applicationContext) ==
                    ConnectionResult.SUCCESS
            } catch (error: RuntimeException) {
                false
            }

        /**
         * Action, data URI and request code identify the PendingIntent: each session key has its
         * own data URI, so its own registration, which removeUpdates rebuilds to target it.
         */
        private fun transitionIntent(context: Context, key: String): PendingIntent {
            val intent = Intent(context.applicationContext, MotionActivityReceiver::class.java)
                .setAction(ACTION)
                .setData(Uri.Builder().scheme("brinovel-motion").authority("period").appendPath(key).build())
            // From API 31 a mutability flag is required; mutable lets the system add the results.
            val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
                PendingIntent.FLAG_UPDATE_CURRENT
            return PendingIntent.getBroadcast(context.applicationContext, 4431, intent, flags)
        }

        /**
         * Asks for the transitions of every type in [TYPES]. True only means the request was
         * submitted; its outcome reaches [callback] later.
         */
        fun requestUpdates(context: Context, key: String, callback: (Boolean, String?) -> Unit): Boolean {
            val appContext = context.applicationContext
            if (!hasActivityPermission(appContext) || !isPlayServicesAvailable(appContext)) {
                callback(false, "unavailable")
                return false
            }
            val transitions = TYPES.flatMap { type ->
                listOf(PlayTransition.ACTIVITY_TRANSITION_ENTER, PlayTransition.ACTIVITY_TRANSITION_EXIT).map {
                    PlayTransition.Builder().setActivityType(type).setActivityTransition(it).build()
                }
            }
            return try {
                ActivityRecognition.getClient(appContext)
                    .requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), transitionIntent(appContext, key))
                    .addOnSuccessListener { callback(true, null) }
                    .addOnFailureListener { callback(false, it.javaClass.simpleName) }
                true
            } catch (error: SecurityException) {
                callback(false, "SecurityException")
                false
            } catch (error: RuntimeException) {
                callback(false, error.javaClass.simpleName)
                false
            }
        }

        fun removeUpdates(context: Context, key: String) {
            val appContext = context.applicationContext
            val pendingIntent = transitionIntent(appContext, key)
            try {
                ActivityRecognition.getClient(appContext)
                    .removeActivityTransitionUpdates(pendingIntent)
                    .addOnCompleteListener { pendingIntent.cancel() }
            } catch (error: RuntimeException) {
                // Removal failures are ignored.
            }
        }
    }
}
