/*
 * Registers and unregisters a broadcast PendingIntent for activity transition updates, keyed by a
 * period string. requestUpdates checks permission and availability, builds transitions from
 * MotionActivityReceiver.TYPES, submits them with the intent from createTransitionIntent, and
 * routes task results to the optional callback. removeUpdates rebuilds the same PendingIntent for
 * the period so the removal targets the matching registration.
 */
package activity

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import app.crossprocess.MultiTaskHolder
import app.events.CallbackWrapper
import app.findings.outbox.BinaryCallback
import app.cyvirix.CallbackAdapter
import app.cyvirix.PathFilter
import com.brinovel.motion.MotionActivityReceiver
import j5.B_2

object ActivityRecognitionHelper {
    fun hasActivityPermission(context: Context): Boolean {
        // The ACTIVITY_RECOGNITION runtime permission only exists from API 29, so older devices
        // pass unconditionally.
        if (Build.VERSION.SDK_INT < 29) return true
        return q0.d_2.a(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun createTransitionIntent(context: Context, period: String): PendingIntent {
        val intent = Intent(context.applicationContext, MotionActivityReceiver::class.java)
            .setAction("com.example.motion.ACTIVITY_TRANSITION")
            .setData(
                Uri.Builder()
                    .scheme("example-motion")
                    .authority("period")
                    .appendPath(period)
                    .build()
            )
        // From API 31 a mutability flag is required; FLAG_UPDATE_CURRENT reuses an existing
        // matching PendingIntent and updates its extras.
        val flags = (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0) or
            PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(context.applicationContext, 4431, intent, flags)
    }

    fun isPlayServicesAvailable(context: Context): Boolean =
        try {
            // Only a result of 0 counts as available, and any RuntimeException from the check is
            // treated as unavailable.
            g5.e_2.f.c(context.applicationContext, g5.f_2.a) == 0
        } catch (error: RuntimeException) {
            false
        }

    fun requestUpdates(
        context: Context,
        period: String,
        callback: BinaryCallback?
    ): Boolean {
        val appContext = context.applicationContext
        // Failing either check reports false with "unavailable" and registers nothing.
        if (!hasActivityPermission(appContext) || !isPlayServicesAvailable(appContext)) {
            callback?.invoke(false, "unavailable")
            return false
        }

        val transitions = ArrayList<J5.c_2>()
        // One transition per activity type for each transition type 0 and 1, so n types yield 2n
        // entries.
        MotionActivityReceiver.TYPES.forEach { activityType ->
            listOf(0, 1).forEach { transitionType ->
                J5.c_2.b(transitionType)
                B_2.h("Activity type not set.", activityType != -1)
                B_2.h("Activity transition type not set.", transitionType != -1)
                transitions.add(J5.c_2(activityType, transitionType))
            }
        }

        try {
            val client = J5.a_2.a(appContext)
            val request = J5.e_2(transitions, null, null, null)
            val pendingIntent = createTransitionIntent(appContext, period)
            request.d = client.b
            val builder = com.google.android.material.bottomsheet.g_2.b()
            builder.d = MultiTaskHolder(request, 5, pendingIntent)
            builder.c = 2405
            // Returning true means only that the request was submitted; its outcome reaches
            // callback through the listeners attached next.
            val task = client.c(1, builder.a())
            val resultAdapter = CallbackAdapter(3, callback)
            val resultListener = CallbackWrapper(13, resultAdapter)
            task.e(N5.l_2.a, resultListener)
            task.m(CallbackWrapper(14, callback))
            return true
        } catch (error: SecurityException) {
            callback?.invoke(false, "SecurityException")
            return false
        } catch (error: RuntimeException) {
            callback?.invoke(false, error.javaClass.simpleName)
            return false
        }
    }

    fun removeUpdates(context: Context, period: String) {
        val appContext = context.applicationContext
        // The same period must be passed as in requestUpdates, otherwise this PendingIntent
        // matches a different registration.
        val pendingIntent = createTransitionIntent(appContext, period)
        try {
            val client = J5.a_2.a(appContext)
            val builder = com.google.android.material.bottomsheet.g_2.b()
            builder.d = J5.p_2(pendingIntent, 1)
            builder.c = 2406
            val task = client.c(1, builder.a())
            val completion = PathFilter(period, appContext, pendingIntent, 1)
            task.e(N5.l_2.a, CallbackWrapper(12, completion))
        } catch (error: RuntimeException) {
            // Removal failures are ignored.
        }
    }
}
