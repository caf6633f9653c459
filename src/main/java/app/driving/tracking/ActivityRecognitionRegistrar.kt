/*
 * Registers for activity-transition and activity-update broadcasts, delivered to
 * DrivingActivityReceiver through two PendingIntents, and logs each outcome to DrivingDiagnostics.
 * registerActivityUpdates checks the runtime permission, builds two transitions, submits a
 * transition call and an update call on one client, and attaches listeners that handle their
 * asynchronous results. Exceptions thrown while submitting are caught and recorded through
 * recordRegistration. The Boolean result only says whether both calls were submitted, not whether
 * the system accepted them.
 */
package app.driving.tracking

import activity.ActivityClientProvider
import activity.ActivityTransition
import activity.ActivityTransitionRequest

import api.ApiException

import app.findings.outbox.ConfiguredCallback

import listeners.ForwardingListener

import permissions.PermissionCompat

import app.crossprocess.MultiTaskHolder

import requests.UpdateCall

import tasks.TaskExecutors

import com.google.android.material.bottomsheet.g_2

import com.brinovel.driving.DrivingActivityReceiver

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

/** Registers Android activity-transition events. */
object ActivityRecognitionRegistrar {

  /**
   * Each registration builds its broadcast here, and each uses its own request code, so the two
   * PendingIntents stay distinct. FLAG_UPDATE_CURRENT reuses an existing matching intent instead
   * of creating another.
   */
  private fun registrationPendingIntent(requestCode: Int, context: Context, action: String): PendingIntent {
    val intent =
        Intent(context.applicationContext, DrivingActivityReceiver::class.java).setAction(action)
    val flags =
        PendingIntent.FLAG_UPDATE_CURRENT or
            // From Android 12 a PendingIntent must declare its mutability or creation throws; a
            // mutable intent lets the system add result extras to the broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
            else 0
    return PendingIntent.getBroadcast(context.applicationContext, requestCode, intent, flags)
  }

  /**
   * The fact and the success or failure count are always stored, but a "health" source adds an
   * event only when the result changed. Example: previous "ok", source "health", result "ok" logs
   * no event, while any other source logs one.
   */
  private fun recordRegistration(context: Context, source: String, result: String) {
    // The previous value is read before recordFact writes the new result, so the comparison is
    // against the earlier state.
    val previous = DrivingDiagnostics.getRegistrationVersion(context)
    DrivingDiagnostics.recordFact(context, "registration", result)
    DrivingDiagnostics.countEvent(context, if (result == "ok") "register_ok" else "register_failed")
    if (source != "health" || previous != result) {
      DrivingDiagnostics.recordEvent(context, "register", "src=$source,result=$result")
    }
  }

  /** Short failure description for diagnostics. */
  fun describeFailure(error: Exception): String =
      if (error is ApiException) "ApiException_${error.status.statusCode}"
      else DrivingDiagnostics.describeError(error)

  /** Register activity transitions and activity updates. */
  fun registerActivityUpdates(context: Context, source: String): Boolean {
    val appContext = context.applicationContext
    // The activity-recognition permission is a runtime permission only from Android 10; on earlier
    // versions the check is skipped.
    if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            PermissionCompat.checkSelfPermission(appContext, "android.permission.ACTIVITY_RECOGNITION") !=
                PackageManager.PERMISSION_GRANTED
    ) {
      recordRegistration(appContext, source, "failed:permission_missing")
      // Registration is not attempted, but the failure is still recorded.
      return false
    }
    // Each transition type is checked before its transition is built.
    ActivityTransition.checkTransitionType(0)
    val enterTransition = ActivityTransition(0, 0)
    ActivityTransition.checkTransitionType(1)
    val transitions = listOf(enterTransition, ActivityTransition(0, 1))
    try {
      // Any SecurityException or RuntimeException thrown synchronously from here on reaches the
      // catch blocks below.
      val client = ActivityClientProvider.get(appContext)

      val transitionRequest = ActivityTransitionRequest(transitions, null, null, null)
      val transitionIntent =
          registrationPendingIntent(4412, appContext, "com.brinovel.driving.ACTIVITY_TRANSITION")
      transitionRequest.attributionTag = client.attributionTag
      val transitionCall = g_2.b()
      transitionCall.d = MultiTaskHolder(transitionRequest, 5, transitionIntent)
      transitionCall.c = 2405
      val transitionTask = client.execute(1, transitionCall.a())
      // Success of the transition call is handled on the main thread. Only its failure listener,
      // and the update call's failure listener, receive the source string for diagnostics.
      transitionTask.addOnSuccessListener(
          TaskExecutors.MAIN_THREAD,
          ForwardingListener(3, ConfiguredCallback(appContext, 9, source)),
      )
      transitionTask.addOnFailureListener(RegistrationResultListener(0, appContext, source))

      val updateIntent =
          registrationPendingIntent(4413, appContext, "com.brinovel.driving.ACTIVITY_UPDATE")
      val updateCall = g_2.b()
      updateCall.d = UpdateCall(14, updateIntent)
      updateCall.c = 2401
      // The update call gets only a failure listener; its success is not reported.
      client
          .execute(1, updateCall.a())
          .addOnFailureListener(RegistrationResultListener(1, appContext, source))

      // Counted as an attempt because both calls were only submitted. A later asynchronous failure
      // can still follow this true return.
      DrivingDiagnostics.countEvent(appContext, "register_attempts")
      return true
    } catch (error: SecurityException) {
      // Only the exception class name is recorded, never its message.
      recordRegistration(appContext, source, "failed:${DrivingDiagnostics.describeError(error)}")
    } catch (error: RuntimeException) {
      recordRegistration(appContext, source, "failed:${DrivingDiagnostics.describeError(error)}")
    }
    // Reached only after one of the exceptions above was caught.
    return false
  }
}
