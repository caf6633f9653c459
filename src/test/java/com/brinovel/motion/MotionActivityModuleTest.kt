/*
 * Tests the motion module's session, the transition request it registers with stubbed Play
 * services, and the receiver that logs transitions. A session is keyed by owner, epoch and
 * collection values; start stores it with a monotonic anchor, and transitions are delivered
 * through the registered PendingIntent with their times given as elapsed nanoseconds. Read, prune
 * and stop check the caller's identity against the stored session, and a new owner replaces the
 * session so transitions meant for the old one are dropped. The Before step resets the stubs,
 * installs a Play services package and grants activity recognition.
 */
package com.brinovel.motion

import activity.MotionStorage
import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.brinovel.TestPromise
import com.brinovel.module
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PlayServices

@RunWith(RobolectricTestRunner::class)
class MotionActivityModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val motion: MotionActivityModule = module("BrinoVelMotion")

    @Before
    fun device() {
        PlayServices.reset()
        // A package with the Play services name is installed, because the test device has none.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    }

    private fun call(block: (TestPromise) -> Unit) = TestPromise().also(block).await()

    /**
     * The collection value is always 4 here; only owner and epoch vary.
     */
    private fun start(owner: String, epoch: Double = 3.0) = call { motion.start(owner, epoch, 4.0, it) }

    /** Delivers transitions the way Play services does: through the registered PendingIntent. */
    private fun deliver(pendingIntent: PendingIntent, vararg events: ActivityTransitionEvent, asBroadcast: Boolean = false) {
        // For a broadcast, a copy of the PendingIntent's saved intent is sent directly, reaching
        // the receiver without the PendingIntent that was registered.
        val fillIn = if (asBroadcast) Intent(shadowOf(pendingIntent).savedIntent) else Intent()
        SafeParcelableSerializer.serializeToIntentExtra(
            ActivityTransitionResult(events.toList()), fillIn,
            "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT",
        )
        // Either way the result sits in the extra the transition parser reads.
        if (asBroadcast) app.sendBroadcast(fillIn) else pendingIntent.send(app, 0, fillIn)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Event times are elapsed nanoseconds, so milliseconds are scaled by 1,000,000; at(5, ...)
     * gives 5,000,000.
     */
    private fun at(monoMs: Long, activity: Int, type: Int) = ActivityTransitionEvent(activity, type, monoMs * 1_000_000L)

    @Test
    fun recordsTransitionsForTheRunningSession() {
        val snapshot = start("parent-1").value as ReadableMap
        assertEquals(true, snapshot.getBoolean("active"))
        assertEquals("parent-1", snapshot.getString("owner"))
        assertEquals(3, snapshot.getInt("epoch"))
        assertEquals(4, snapshot.getInt("collection"))
        // One registration is expected, keyed by the PendingIntent that deliveries go through.
        val (intent, request) = PlayServices.transitionRequests.entries.single()
        // Every type is asked for with its enter and its exit.
        val expected = MotionActivityReceiver.TYPES.flatMap { type ->
            listOf(0, 1).map { ActivityTransition.Builder().setActivityType(type).setActivityTransition(it).build() }
        }
        assertEquals(ActivityTransitionRequest(expected), request)

        // Deliveries are timed against the stored anchor so they fall before or after the session
        // start.
        val session = MotionStorage.loadSession(app)!!
        val mono = session.anchorMonoMs
        deliver(
            intent,
            at(mono - 5000, DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
            at(mono - 10, DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT),
            at(mono, DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
            at(mono + 1, DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_EXIT),
        )
        Thread.sleep(5)
        // Reads the whole range, from 0 to the largest double.
        val read = call { motion.read("parent-1", 3.0, 4.0, 0.0, Double.MAX_VALUE, it) }.value as ReadableMap
        val transitions = read.getArray("transitions")!!
        val seen = (0 until transitions.size()).map {
            transitions.getMap(it).let { t -> t.getString("activity") + ":" + t.getString("kind") }
        }
        // The exit just before the session started is the opening state.
        assertEquals(listOf("still:exit", "walking:enter", "walking:exit"), seen)

        // Starting again with the same identity keeps the session; stopping removes the updates.
        start("parent-1")
        // A second start with the same owner, epoch and collection keeps the stored session
        // unchanged.
        assertEquals(session, MotionStorage.loadSession(app))
        assertEquals(false, (call { motion.stop("parent-1", 3.0, 4.0, it) }.value as ReadableMap).getBoolean("active"))
        assertTrue(PlayServices.transitionRequests.isEmpty())
    }

    @Test
    fun refusesInvalidRequestsAndOtherOwners() {
        assertEquals("E_INVALID", start("").code)
        // An epoch of 0 is refused just as an empty owner is.
        assertEquals("E_INVALID", start("parent-1", epoch = 0.0).code)
        start("parent-1")
        val stale = PlayServices.transitionRequests.keys.single()
        // A different owner cannot read the session that parent-1 holds.
        assertEquals("E_INACTIVE", call { motion.read("parent-2", 3.0, 4.0, 0.0, 1e15, it) }.code)
        // Epoch 9 does not match the session's 3, so prune resolves false instead of rejecting.
        assertEquals(false, call { motion.prune("parent-1", 9.0, 4.0, 1e15, it) }.value)

        // A new identity replaces the session; transitions for the old one are ignored.
        start("parent-2")
        // Transition type 0 is an enter; it comes through the old PendingIntent and is not logged.
        deliver(stale, at(MotionStorage.loadSession(app)!!.anchorMonoMs, DetectedActivity.RUNNING, 0), asBroadcast = true)
        assertTrue(MotionStorage.readLog(app).transitions.isEmpty())

        // Stops by owner alone, without epoch or collection, and removes the updates.
        val ok = call { motion.stopOwner("parent-2", it) }.value as ReadableMap
        assertEquals(false, ok.getBoolean("active"))
        assertTrue(PlayServices.transitionRequests.isEmpty())
    }

    @Test
    fun pruneKeepsTheLatestTransitionBeforeTheCutoff() {
        start("parent-1")
        val mono = MotionStorage.loadSession(app)!!.anchorMonoMs
        deliver(
            PlayServices.transitionRequests.keys.single(),
            at(mono - 300, DetectedActivity.STILL, 0),
            at(mono - 200, DetectedActivity.STILL, 1),
            at(mono - 100, DetectedActivity.IN_VEHICLE, 0),
        )
        // The receiver gives each transition a wall time, and the cutoff is set from those.
        val wall = MotionStorage.readLog(app).transitions.map { it.timestampMs }
        // Cutoff is just after the third transition, in_vehicle, so all three fall before it.
        assertEquals(true, call { motion.prune("parent-1", 3.0, 4.0, (wall[2] + 1).toDouble(), it) }.value)
        // Only the latest one before the cutoff survives, as the state at that point.
        assertEquals(listOf("in_vehicle"), MotionStorage.readLog(app).transitions.map { it.activity })
    }
}
