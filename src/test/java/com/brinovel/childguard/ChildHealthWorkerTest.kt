/*
 * Tests the background health worker and the geofence receiver inside the real application object
 * under Robolectric. The run helper calls doWork on a separate thread while this thread pumps the
 * main looper and finishes any headless JS task the worker starts, which is what a task's
 * JavaScript would do, so the worker's wait can end. ReactHostStandIn records registered and
 * started tasks and is reset before each test, and outcomes are read back from the analytics file.
 * The geofence tests build intents in the form the geofencing event parser reads, then inspect the
 * pending event list and the flush work enqueued in WorkManager.
 */
package com.brinovel.childguard

import analytics.Analytics
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.brinovel.MainApplication
import com.brinovel.location.GeofenceReceiver
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.google.android.gms.location.Geofence
import events.EventLists
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ReactHostStandIn

@RunWith(RobolectricTestRunner::class)
class ChildHealthWorkerTest {
    /**
     * The cast works because the test application is the app's own class, which exposes reactHost.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApplication

    @Before
    fun resetJavaScript() = ReactHostStandIn.reset()

    /** Work left enqueued here must not run into the next test's app. */
    @After
    fun cancelWork() {
        WorkManager.getInstance(app).cancelAllWork().result.get()
    }

    // DefaultReactHost keeps one host for the process, so every test's app shares it.

    /** Runs the worker as WorkManager would, finishing each started JS task as its JavaScript would. */
    private fun run(task: String? = null): ListenableWorker.Result {
        val input = if (task == null) Data.EMPTY else Data.Builder().putString("task", task).build()
        // Built directly, so the worker runs in this process without going through a scheduler.
        val worker = TestListenableWorkerBuilder<ChildHealthWorker>(app).setInputData(input).build()
        var result: ListenableWorker.Result? = null
        // doWork blocks until its task finishes, so it runs off the test thread, leaving this
        // thread free to drive the main looper it depends on.
        val running = thread { result = runBlocking { worker.doWork() } }
        while (running.isAlive) {
            // Host start-up and task launch are posted to the main looper, so each pass runs
            // whatever has been queued.
            shadowOf(Looper.getMainLooper()).idle()
            val context = app.reactHost.currentReactContext
            // context is only dereferenced when a task has started, by which time the host has a
            // React context.
            started().keys.forEach { id ->
                if (HeadlessJsTaskContext.getInstance(context!!).isTaskRunning(id)) {
                    HeadlessJsTaskContext.getInstance(context).finishTask(id)
                }
            }
            // Waits up to 5 ms per pass so the loop keeps pumping the looper until the worker
            // thread ends.
            running.join(5)
        }
        // The thread has ended, so result has been set.
        return result!!
    }

    /**
     * Map of started task id to task name; the keys are finished above, the values are compared in
     * the tests.
     */
    private fun started() = ReactHostStandIn.startedTasks

    /** The outcome recorded for the last run of [task]. */
    private fun outcome(task: String) =
        Analytics.file(app).readLines().map(::JSONObject).last { it.getString("task") == task }.getString("outcome")

    @Test
    fun healthCheckStartsTheHostAndRunsItsTask() {
        ReactHostStandIn.registeredTasks.add("BrinoVelHealthCheck")
        // With no input, the worker runs the health check.
        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals(listOf("BrinoVelHealthCheck"), started().values.toList())
        // Analytics records the run under its own short name, not the JS task name.
        assertEquals("ok", outcome("health_check"))
    }

    @Test
    fun locationFlushRunsOnTheExistingContext() {
        ReactHostStandIn.registeredTasks.add("BrinoVelLocationFlush")
        // The host is started before the worker runs, so the flush uses the context that already
        // exists.
        app.reactHost.start()
        run("BrinoVelLocationFlush")
        assertEquals(listOf("BrinoVelLocationFlush"), started().values.toList())
        assertEquals("ok", outcome("flush"))
    }

    @Test
    fun aTaskThatCannotStartFinishesAtOnce() {
        // Nothing is registered, so no task starts, and the run is still recorded as ok rather
        // than left waiting.
        run()
        assertTrue(started().isEmpty())
        assertEquals("ok", outcome("health_check"))
    }

    @Test
    fun thePeriodicHealthCheckIsScheduledOnceAtStart() {
        // No test here enqueues this work, so the single enqueued entry comes from app start.
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("brinovel.child.health").get()
        assertEquals(1, infos.size)
        assertEquals(WorkInfo.State.ENQUEUED, infos.single().state)
    }

    private fun geofenceIntent(transition: Int, vararg fences: String, error: Int? = null) =
        Intent(app, GeofenceReceiver::class.java).setAction(GeofenceReceiver.ACTION_TRANSITION).apply {
            putExtra("com.google.android.location.intent.extra.transition", transition)
            // The error extra is added only when a code is given, so fences without it count as
            // successful events.
            error?.let { putExtra("gms_error_code", it) }
            val list = ArrayList(fences.map { id ->
                val fence = Geofence.Builder().setRequestId(id).setCircularRegion(52.0, 4.0, 100f)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setLoiteringDelay(1000).setTransitionTypes(transition).build()
                // Each fence is marshalled to bytes, the form the geofence list extra takes, and
                // the parcel is recycled once its bytes are copied.
                Parcel.obtain().run { (fence as Parcelable).writeToParcel(this, 0); marshall().also { recycle() } }
            })
            putExtra("com.google.android.location.intent.extra.geofence_list", list)
            // Accuracy and time of this fix are checked later as accuracyM and fixRecordedAtMs.
            putExtra("com.google.android.location.intent.extra.triggering_location", Location("fused").apply {
                latitude = 52.0; longitude = 4.0; accuracy = 12f; time = 1_700_000_000_000L
            })
        }

    private fun events() = EventLists.readEvents(app, "pending_events")

    @Test
    fun geofenceEnterRecordsOneEventPerFenceAndOneExpeditedFlush() {
        // Gives this test a synchronous WorkManager so the enqueued flush can be read back at
        // once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        GeofenceReceiver().onReceive(app, geofenceIntent(Geofence.GEOFENCE_TRANSITION_ENTER, "home", "school"))
        val recorded = events()
        // Two fences in one intent give two events, in the order the fences were listed.
        assertEquals(2, recorded.length())
        assertEquals("home", recorded.getJSONObject(0).getString("placeId"))
        for (i in 0..1) {
            val event = recorded.getJSONObject(i)
            assertEquals("entered", event.getString("kind"))
            assertEquals(12.0, event.getDouble("accuracyM"), 0.0)
            assertEquals(1_700_000_000_000L, event.getLong("fixRecordedAtMs"))
        }
        val flush = WorkManager.getInstance(app).getWorkInfosForUniqueWork("brinovel.child.location-flush").get().single()
        // The work info does not expose the expedited flag or input, so the stored spec is read
        // from the database.
        val spec = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(flush.id.toString())!!
        assertTrue(spec.expedited)
        assertEquals("BrinoVelLocationFlush", spec.input.getString("task"))
    }

    @Test
    fun geofenceRules() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val receiver = GeofenceReceiver()
        receiver.onReceive(app, geofenceIntent(Geofence.GEOFENCE_TRANSITION_EXIT, "home"))
        // An exit transition is recorded with the kind left.
        assertEquals("left", events().getJSONObject(0).getString("kind"))
        receiver.onReceive(app, geofenceIntent(Geofence.GEOFENCE_TRANSITION_DWELL, "home"))
        receiver.onReceive(app, geofenceIntent(Geofence.GEOFENCE_TRANSITION_ENTER, "home", error = 1000))
        receiver.onReceive(app, geofenceIntent(Geofence.GEOFENCE_TRANSITION_ENTER))
        // Dwell, an error code, and an intent with no fences each add nothing, so the count stays
        // at the one exit.
        assertEquals(1, events().length())
        repeat(50) { receiver.onReceive(app, geofenceIntent(Geofence.GEOFENCE_TRANSITION_ENTER, "p$it")) }
        // One exit plus 50 enters is 51 events, yet 50 remain.
        assertEquals(50, events().length())
        assertEquals("p0", events().getJSONObject(0).getString("placeId"))
        // The dropped event is the oldest, the exit, so the list keeps the newest entries and p0
        // comes first.
        assertFalse(events().toString().contains("\"left\""))
    }
}
