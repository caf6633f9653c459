/*
 * Runs location tracking as a foreground service, with each run tied to a tracker epoch.
 * onStartCommand loads the stored tracker state under LocationTrackerStore.lock and either honors
 * a family stop or lets the state decide between stopping, doing nothing and starting. A start
 * sets epoch before startLocationUpdates, because every FixCallback is labelled with that epoch.
 * shutdown sets the shared stopping flag so that the onDestroy that follows skips its
 * unexpected-stop path. An unexpected destroy returns the stored service state to idle or off and
 * may schedule a restart.
 */
package com.brinovel.location

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Looper
import com.brinovel.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.TaskExecutors
import compat.ChannelSupport
import foreground.ForegroundCompat
import notifications.LocationChannel
import tasks.ServiceRunnable
import threading.MainThread
import timing.Durations
import tracker.FixCallback
import tracker.LocationTrackerStore
import tracker.ServiceState
import tracker.StartDecision
import tracker.TrackerState

/**
 * Foreground service that requests fused location updates for the tracker and reconciles the
 * tracker's stored state whenever it is started, stopped or destroyed.
 */
class FamilyLocationService : Service() {
  /**
   * Reused across requests and cleared by shutdown and onDestroy, so the next start fetches a new
   * client.
   */
  var locationClient: FusedLocationProviderClient? = null
  var locationCallback: FixCallback? = null
  var intervalMs = 0L
  /** The tracker epoch this service is running under, or -1 when it has none. */
  var epoch: Long = -1
  /** `startId` of the most recent `onStartCommand`, used when the service stops itself. */
  var startId = 0

  override fun onStartCommand(raw: Intent?, flags: Int, startId: Int): Int {
    // Kept so that shutdown's stopSelf uses the latest start id; stopSelf(int) stops the service
    // only when that id is still the newest.
    this.startId = startId
    // A family stop names the epoch it was issued for. It is honored unless tracking is still
    // enabled under a newer epoch than the one it names.
    if (raw?.action == "com.brinovel.location.FAMILY_STOP") {
      // A stop without an epoch extra gets Long.MAX_VALUE and is always honored. When tracking is
      // enabled at stored epoch 7, a stop naming 5 is refused and the service stays sticky, while
      // a stop naming 7 ends it.
      val claimed = raw.getLongExtra("epoch", Long.MAX_VALUE)
      val stopHonored =
          synchronized(LocationTrackerStore.lock) {
            val state =
                LocationTrackerStore.loadState(applicationContext)
            !state.config.isEnabled || claimed >= state.epoch
          }
      if (stopHonored) {
        shutdown()
        return START_NOT_STICKY
      }
      return START_STICKY
    }
    // A start carries the epoch its caller allocated; -1 when absent, e.g. on a sticky restart.
    val servedEpoch = raw?.getLongExtra("epoch", -1L) ?: -1L
    // Runs before the decision, so the service is already in the foreground whatever is decided; a
    // failure is kept as a bounded name and is not thrown.
    val notificationFailure = try {
      startForegroundNotification()
    } catch (error: RuntimeException) {
      TrackerState.boundedError(error.javaClass.simpleName)
    }
    // Loading, deciding and saving all happen under one lock, so other holders of the lock never
    // see a half-applied decision.
    val (decision, currentEpoch) =
        synchronized(LocationTrackerStore.lock) {
          val fileState = LocationTrackerStore.loadState(applicationContext)
          val result = fileState.decide(
              servedEpochRaw = servedEpoch,
              trailEpoch = epoch,
              restorable = LocationTrackerStore.isRestoreAllowed(
                applicationContext),
          )
          // The loaded state is always saved back after the decision, even when the service then
          // stops.
          LocationTrackerStore.saveState(applicationContext, fileState)
          // A start without an epoch is a restore: record whether it went ahead.
          if (servedEpoch < 0) {
            LocationTrackerStore.logEvent(
                applicationContext,
                kind = "restore",
                state =
                    if (result == StartDecision.STOP) {
                      "skipped"
                    } else {
                      "started"
                    })
          }
          if (result == StartDecision.STOP && fileState.config.isEnabled) {
            LocationTrackerStore.logEvent(
                applicationContext,
                kind = "service",
                state = LocationTrackerStore.stateLabel(applicationContext),
                reason = "w")
          }
          // A stop because tracking is disabled also clears any scheduled restart. A stop while
          // tracking is still enabled is only logged.
          if (result == StartDecision.STOP && !fileState.config.isEnabled) {
            LocationTrackerStore.clearRestart(applicationContext)
          }
          result to fileState.epoch
        }
    when (decision) {
      StartDecision.STOP -> {
        shutdown()
        return START_NOT_STICKY
      }
      StartDecision.NOOP -> {
        // A failed foreground start only ends a service that is not already serving an epoch.
        if (notificationFailure != null && epoch < 0) {
          LocationTrackerStore.recordStop(this, currentEpoch, notificationFailure)
          shutdown()
          return START_NOT_STICKY
        }
      }
      else -> {
        notificationFailure?.let {
          LocationTrackerStore.recordStop(this, currentEpoch, it)
          shutdown()
          return START_NOT_STICKY
        }
        // Must be set before startLocationUpdates, which reads epoch to label the new request's
        // fixes.
        epoch = currentEpoch
        // Request updates at the interval stored for the tracker.
        val storedIntervalMs =
            synchronized(LocationTrackerStore.lock) {
              LocationTrackerStore.loadState(applicationContext).intervalMs
            }
        startLocationUpdates(storedIntervalMs)
        return START_STICKY
      }
    }
    // A NOOP keeps a running service as it is and leaves it sticky.
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  /** Replaces any previous location request with one at the given interval. */
  fun startLocationUpdates(intervalMs: Long) {
    // Every fix of this request is labelled with the epoch the service is running under.
    val servedEpoch = epoch
    // Any earlier request is removed first, so only one callback gets fixes at a time.
    val client = locationClient ?: LocationServices.getFusedLocationProviderClient(this)
    locationClient = client
    locationCallback?.let { client.removeLocationUpdates(it) }
    this.intervalMs = intervalMs
    val request =
        LocationRequest().apply {
          setWaitForAccurateLocation(true)
          setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
          setInterval(intervalMs)
          // Fixes can arrive no more often than every 30 seconds, however short intervalMs is.
          setFastestInterval(30000L)
          setSmallestDisplacement(0f)
        }
    val callback =
        FixCallback(this, servedEpoch).also { locationCallback = it }
    // The request can also throw right away, e.g. when Google Play services is unavailable;
    // that is handled the same way as an asynchronous failure.
    try {
      client.requestLocationUpdates(request, callback, Looper.getMainLooper()).apply {
        addOnSuccessListener(TaskExecutors.MAIN_THREAD) {
          // The identity checks make results from a request that has since been replaced do
          // nothing: they set no running flag and cause no shutdown.
          if (locationCallback === callback) running = true
        }
        addOnFailureListener(TaskExecutors.MAIN_THREAD) { error ->
          if (locationCallback === callback) {
            LocationTrackerStore.recordError(this@FamilyLocationService, servedEpoch, TrackerState.boundedError(error.javaClass.simpleName))
            shutdown()
          }
        }
      }
    } catch (error: RuntimeException) {
      LocationTrackerStore.recordError(this, servedEpoch, TrackerState.boundedError(error.javaClass.simpleName))
      shutdown()
    }
  }

  /** Enters the foreground; returns a bounded error name when that fails, else null. */
  fun startForegroundNotification(): String? {
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
      // The notification channel is created only on Android O and later. An exception here, before
      // the inner try, goes up to the catch in onStartCommand, which turns it into the same
      // bounded error.
      ChannelSupport.prepare()
      notificationManager.createNotificationChannel(
          LocationChannel.createChannel(getString(R.string.location_channel_name)).apply {
            description = getString(R.string.location_channel_description)
            LocationChannel.configureChannel(this)
          },
      )
    }
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pendingIntent =
        launchIntent?.let { intent ->
          val flags =
              PendingIntent.FLAG_UPDATE_CURRENT or
                  // Android S and later require the pending intent to declare its mutability.
                  // Without a launch intent, the notification has no tap action.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
          PendingIntent.getActivity(this, 0, intent, flags)
        }
    @Suppress("DEPRECATION")
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      LocationChannel.builderFor(this)
    } else {
      Notification.Builder(this)
    }
    val notification = builder
      .setContentTitle(getString(R.string.location_notification_title))
      .setContentText(getString(R.string.location_notification_text))
      .setSmallIcon(applicationInfo.icon)
      .setOngoing(true)
      .apply {
        pendingIntent?.let { setContentIntent(it) }
      }
      .build()
    return try {
      // On Android 14 and later, ForegroundCompat.start is used; earlier versions call
      // startForeground directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ForegroundCompat.start(this, notification)
      } else {
        startForeground(4413, notification)
      }
      null
    } catch (error: RuntimeException) {
      TrackerState.boundedError(error.javaClass.simpleName)
    }
  }

  /** Stops location updates, leaves the foreground and stops the service. */
  fun shutdown() {
    // Set first so that the onDestroy this causes treats the stop as requested and does not
    // schedule a restart.
    stopping = true
    epoch = -1
    MainThread.handler.post(ServiceRunnable(10))
    try {
      locationCallback?.let { callback -> locationClient?.removeLocationUpdates(callback) }
    } catch (error: RuntimeException) {
      // Removing the updates is best effort.
    }
    locationCallback = null
    locationClient = null
    running = false
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf(startId)
  }

  /**
   * When the service is destroyed while running and no stop was requested, records the stop,
   * updates the stored service state and, if the service was in the foreground and a restore is
   * allowed, schedules a restart.
   */
  override fun onDestroy() {
    // Read before the fields are cleared, because only a service that was running takes the
    // unexpected-stop path.
    val wasRunning = running
    try {
      locationCallback?.let { callback -> locationClient?.removeLocationUpdates(callback) }
    } catch (error: RuntimeException) {
      // Removing the updates is best effort.
    }
    locationCallback = null
    locationClient = null
    running = false
    if (wasRunning && !stopping) {
      val restart =
          synchronized(LocationTrackerStore.lock) {
            val trackerState = LocationTrackerStore.loadState(
              applicationContext,
            )
            // Whether the service was in the foreground is read from the stored state before it is
            // changed, and a restart needs it.
            val wasForeground = trackerState.serviceState == ServiceState.FOREGROUND_SERVICE
            LocationTrackerStore.logEvent(
                applicationContext,
                kind = "service",
                state = "stopped",
                reason = "w")
            val afterStop = trackerState.serviceState
            // FOREGROUND_SERVICE or STARTING becomes IDLE while tracking is enabled and OFF
            // otherwise.
            if (afterStop == ServiceState.FOREGROUND_SERVICE || afterStop == ServiceState.STARTING) {
              trackerState.serviceState =
                  if (trackerState.config.isEnabled) ServiceState.IDLE else ServiceState.OFF
            }
            LocationTrackerStore.saveState(applicationContext, trackerState)
            if (wasForeground &&
                trackerState.config.isEnabled &&
                LocationTrackerStore.isRestoreAllowed(applicationContext)) {
              // A restart needs all three: the service was in the foreground, tracking is enabled
              // and a restore is allowed. The restart uses the stored epoch and the configured
              // interval in milliseconds.
              trackerState.epoch to Durations.toMillis(trackerState.config.interval)
            } else {
              null
            }
          }
      // The restart is scheduled outside the lock, from values taken while it was held.
      restart?.let { (restartEpoch, restartIntervalMs) ->
        LocationTrackerStore.scheduleRestart(applicationContext, restartEpoch, restartIntervalMs)
      }
    }
    // Reset so that a later instance does not inherit a requested stop.
    stopping = false
    super.onDestroy()
  }

  companion object {
    /**
     * Kept in the companion object and marked volatile, so the values are shared by all instances
     * and visible across threads.
     */
    @Volatile var running = false
    @Volatile var stopping = false
  }
}
