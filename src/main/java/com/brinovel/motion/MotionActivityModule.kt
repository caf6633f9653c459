package com.brinovel.motion

import activity.ActivityTransition
import activity.MotionLog
import activity.MotionSession
import activity.MotionStorage
import app.convert.OwnerKeyBuilder

import android.content.Context
import android.os.Build
import android.os.SystemClock

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

/**
 * BrinoVelMotion: the bridge for recording motion-state transitions
 * under a single owner-bound session.
 *
 * Owner binding: every read/start/stop/prune call carries the requesting
 * owner together with the expected session's epoch and collection. Read
 * and prune requests that don't match the persisted session are refused
 * without returning or changing any stored motion data.
 */
class MotionActivityModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    /** The running session, if it belongs to the requesting owner, epoch and collection. */
    private fun matches(owner: String, epoch: Double, collection: Double): MotionSession? {
        val s = MotionStorage.currentSession(reactContext) ?: return null
        return if (s.owner == owner && s.epoch.toDouble() == epoch && s.collection.toDouble() == collection) {
            s
        } else {
            null
        }
    }

    @ReactMethod
    fun start(owner: String, epoch: Double, collection: Double, promise: Promise) {
        if (!validPeriod(owner, epoch, collection)) {
            promise.reject("E_INVALID", "That motion request isn't allowed.")
            return
        }
        if (!MotionActivityReceiver.isPlayServicesAvailable(reactContext)) {
            promise.reject("E_UNSUPPORTED", "This phone can't detect motion activity.")
            return
        }
        if (!MotionActivityReceiver.hasActivityPermission(reactContext)) {
            promise.reject("E_PERMISSION", "Physical activity access is off for BrinoVel.")
            return
        }
        // Idempotent on the same identity: the running session is kept as is.
        // Any other identity (or no session at all) gets a freshly persisted
        // session, and the replaced one is handed back so its recognizer can
        // be removed. The swap runs under the MotionStorage monitor; the
        // recognizer is only touched after the lock is released.
        val requested = OwnerKeyBuilder.build(epoch.toInt(), collection.toInt(), owner)
        val outcome: Pair<MotionSession, MotionSession?> = synchronized(MotionStorage) {
            val current = MotionStorage.currentSession(reactContext)
            if (current?.key() == requested) {
                Pair(current!!, null)
            } else {
                val nowMs = System.currentTimeMillis()
                val nowElapsed = SystemClock.elapsedRealtime()
                reactContext.applicationContext
                    .getSharedPreferences("brinovel.motion", Context.MODE_PRIVATE)
                    .edit().clear()
                    .putString("owner", owner)
                    .putInt("epoch", epoch.toInt())
                    .putInt("collection", collection.toInt())
                    .putLong("active_since_ms", nowMs)
                    .putLong("anchor_wall_ms", nowMs)
                    .putLong("anchor_mono_ms", nowElapsed)
                    .commit()
                val started = MotionSession(
                    owner = owner,
                    epoch = epoch.toInt(),
                    collection = collection.toInt(),
                    activeSinceMs = nowMs,
                    anchorWallMs = nowMs,
                    anchorMonoMs = nowElapsed,
                )
                Pair(started, current)
            }
        }
        val session = outcome.first
        val replacedOldKey = outcome.second?.key()
        if (replacedOldKey != null) {
            // Drop the superseded identity's recognizer binding.
            MotionActivityReceiver.removeUpdates(reactContext, replacedOldKey)
        }
        val ok = MotionActivityReceiver.requestUpdates(reactContext, session.key()) { success, reason ->
            val current = MotionStorage.loadSession(reactContext)
            if (current?.key() != session.key()) {
                // The session changed meanwhile: release the recognizer bound
                // to the one this request started.
                MotionActivityReceiver.removeUpdates(reactContext, session.key())
                promise.resolve(snapshot())
            } else if (success) {
                promise.resolve(snapshot())
            } else {
                // Recognizer rejected: clear only the session this request started.
                MotionStorage.clearSession(reactContext, session.key())
                promise.reject(
                    "E_REGISTER",
                    "Motion activity could not be started (${reason ?: "unknown"}).",
                )
            }
        }
        if (!ok) {
            MotionStorage.clearSession(reactContext, session.key())
        }
    }

    @ReactMethod
    fun stop(owner: String, epoch: Double, collection: Double, promise: Promise) {
        // Owner-bound stop: only the session keyed by this
        // `(owner, epoch, collection)` is addressed.
        if (!MotionLog.isValidOwner(owner)) {
            promise.resolve(snapshot())
            return
        }
        // Clear the persisted session for exactly this identity, then tear
        // down its recognizer.
        val key = OwnerKeyBuilder.build(epoch.toInt(), collection.toInt(), owner)
        MotionStorage.clearSession(reactContext, key)
        MotionActivityReceiver.removeUpdates(reactContext, key)
        promise.resolve(snapshot())
    }

    /**
     * Sign-out hook. Stops the running measurement only if its bound owner
     * equals `owner`; a no-op if no session exists or it belongs to a
     * different account.
     */
    @ReactMethod
    fun stopOwner(owner: String, promise: Promise) {
        val s = synchronized(MotionStorage) {
            val current = MotionStorage.loadSession(reactContext)
            if (current != null && current.owner == owner) {
                // Clear the persisted session before releasing the lock.
                reactContext.applicationContext
                    .getSharedPreferences("brinovel.motion", Context.MODE_PRIVATE)
                    .edit().clear().commit()
                current
            } else {
                null
            }
        }
        if (s != null) {
            MotionActivityReceiver.removeUpdates(reactContext, s.key())
        }
        promise.resolve(snapshot())
    }

    @ReactMethod
    fun prune(owner: String, epoch: Double, collection: Double, beforeMs: Double, promise: Promise) {
        // Deletion is owner-bound too: a request that doesn't match the
        // running session's full identity changes nothing.
        val s = matches(owner, epoch, collection)
        if (s == null) {
            promise.resolve(false)
            return
        }
        // Drop transitions older than the cutoff, keeping the latest one
        // before it; the session anchor is untouched.
        synchronized(MotionStorage) {
            // Re-check inside the lock: the session may have been replaced
            // since the match above.
            val cur = MotionStorage.loadSession(reactContext)
            if (cur != null && cur.key() == s.key()) {
                val log = MotionStorage.readLog(reactContext)
                val cutoff = beforeMs.toLong()
                var keepIndex = 0
                for (i in log.transitions.indices) {
                    if (log.transitions[i].timestampMs < cutoff) keepIndex = i
                }
                if (keepIndex > 0) {
                    log.transitions.subList(0, keepIndex).clear()
                }
                MotionStorage.writeLog(reactContext, log)
            }
        }
        promise.resolve(true)
    }

    // Owner-bound read: returns transitions only when the requested owner,
    // epoch and collection match the running session.
    @ReactMethod
    fun read(
        owner: String,
        epoch: Double,
        collection: Double,
        fromMs: Double,
        toMs: Double,
        promise: Promise,
    ) {
        val s = matches(owner, epoch, collection)
        if (s == null) {
            promise.reject(
                "E_INACTIVE",
                "Motion summaries aren't running on this phone for this sign-in.",
            )
            return
        }
        val activeSinceMs = s.activeSinceMs
        val nowMs = System.currentTimeMillis()
        // Clamp the requested window to the session's lifetime.
        val from = maxOf(fromMs.toLong(), activeSinceMs)
        val to = minOf(toMs.toLong(), nowMs)
        val log = MotionStorage.readLog(reactContext)
        val transitions = Arguments.createArray()
        if (from <= to) {
            // The latest transition before `from` becomes the window's
            // opening state, so the timeline starts in a known state.
            var opening: ActivityTransition? = null
            val inWindow = ArrayList<ActivityTransition>()
            for (tr in log.transitions) {
                if (tr.timestampMs < from) {
                    opening = tr
                } else if (tr.timestampMs <= to) {
                    inWindow.add(tr)
                }
            }
            if (opening != null) inWindow.add(0, opening)
            for (tr in inWindow) {
                val e = Arguments.createMap()
                e.putDouble("t", tr.timestampMs.toDouble())
                e.putString("activity", tr.activity)
                e.putString("kind", tr.kind)
                transitions.pushMap(e)
            }
        }
        val result = Arguments.createMap()
        result.putString("kind", "transitions")
        result.putDouble("fromMs", from.toDouble())
        result.putDouble("toMs", to.toDouble())
        result.putDouble("activeSinceMs", activeSinceMs.toDouble())
        result.putDouble("truncatedBeforeMs", log.truncatedBeforeMs.toDouble())
        result.putArray("transitions", transitions)
        promise.resolve(result)
    }

    @ReactMethod
    fun status(promise: Promise) {
        promise.resolve(snapshot())
    }

    // -- Internals ----------------------------------------------------

    private fun validPeriod(owner: String, epoch: Double, collection: Double): Boolean =
        MotionLog.isValidOwner(owner)
            && epoch >= 1 && epoch == Math.floor(epoch) && epoch <= Int.MAX_VALUE
            && collection >= 1 && collection == Math.floor(collection)
            && collection <= Int.MAX_VALUE

    private fun snapshot(): WritableMap {
        val s = MotionStorage.currentSession(reactContext)
        val m = Arguments.createMap()
        m.putString("platform", "android")
        m.putString(
            "supported",
            if (MotionActivityReceiver.isPlayServicesAvailable(reactContext)) "supported" else "unsupported",
        )
        // Only reports the permission state; nothing here requests it.
        val permission = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> "granted" // not a runtime permission
            MotionActivityReceiver.hasActivityPermission(reactContext) -> "granted"
            else -> "denied"
        }
        m.putString("permission", permission)
        m.putBoolean("permissionRequired", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        m.putBoolean("active", s != null)
        if (s != null) {
            m.putString("owner", s.owner)
            m.putInt("epoch", s.epoch)
            m.putInt("collection", s.collection)
            m.putDouble("activeSinceMs", s.activeSinceMs.toDouble())
        } else {
            m.putNull("owner")
            m.putNull("epoch")
            m.putNull("collection")
            m.putNull("activeSinceMs")
        }
        return m
    }

    companion object {
        const val NAME = "BrinoVelMotion"
    }
}
