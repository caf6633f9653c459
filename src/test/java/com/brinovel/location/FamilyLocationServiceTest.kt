/*
 * Tests the foreground location service against stubbed Play services and the tracker store. Each
 * test begins with tracking enabled at epoch 7 with a 60-second interval, the static running and
 * stopping flags cleared, and location permissions granted. The start helper creates the service
 * and calls onStartCommand itself, then drains the main looper so posted work runs before the
 * assertions. The tests cover epoch checks on start and on stop, restart alarms, error recording,
 * and dropping fixes from a session that has ended.
 */
package com.brinovel.location

import android.Manifest
import android.app.AlarmManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.Looper
import com.brinovel.R
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.PlayServices
import tracker.LocationTrackerStore
import tracker.ServiceState
import tracker.TrackerState

@RunWith(RobolectricTestRunner::class)
class FamilyLocationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read takes the shadow of the current AlarmManager.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun trackingOnAtEpoch7() {
        PlayServices.reset()
        // These flags are static on the service and would carry over from an earlier test if not
        // cleared.
        FamilyLocationService.running = false
        FamilyLocationService.stopping = false
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        store(enabled = true)
    }

    private fun store(enabled: Boolean) = LocationTrackerStore.saveState(
        app, TrackerState(TrackerState.Config(enabled, 60L), 7L, ServiceState.IDLE),
    )

    private fun start(intent: Intent): Pair<ServiceController<FamilyLocationService>, Int> {
        val controller = Robolectric.buildService(FamilyLocationService::class.java, intent).create()
        val service = controller.get()
        // onStartCommand is called with start id 1 so the returned stickiness can be checked.
        val result = service.onStartCommand(intent, 0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        return controller to result
    }

    private fun startEpoch(epoch: Long) = start(Intent().putExtra("epoch", epoch))

    private fun stopped(controller: ServiceController<FamilyLocationService>) =
        shadowOf(controller.get()).isStoppedBySelf

    private fun fix(latitude: Double) = Location("fused").apply {
        this.latitude = latitude; longitude = 4.0; accuracy = 5f; time = System.currentTimeMillis()
    }

    @Test
    fun startServesTheEpochAndStoresFixes() {
        val (controller, result) = startEpoch(7)
        assertEquals(Service.START_STICKY, result)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.location_notification_title), shadowOf(notification).contentTitle)
        assertEquals(app.getString(R.string.location_notification_text), shadowOf(notification).contentText)
        // The stub keeps callback to request pairs, and exactly one registration is expected.
        val (callback, request) = PlayServices.locationRequests.entries.single()
        assertEquals(60_000L, request.intervalMillis)
        assertTrue(FamilyLocationService.running)

        callback.onLocationResult(LocationResult.create(listOf(fix(52.1))))
        // A second fix arrives as a broadcast carrying a location result extra, and is stored
        // after the callback's fix.
        app.sendBroadcast(
            Intent("com.brinovel.location.CURRENT_LOCATION").setPackage(app.packageName)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(fix(52.2)))),
        )
        shadowOf(Looper.getMainLooper()).idle()
        val fixes = LocationTrackerStore.fixes(app)
        assertEquals(listOf(52.1, 52.2), (0 until fixes.length()).map { fixes.getJSONObject(it).getDouble("latitude") })
    }

    @Test
    fun startsForOlderEpochsOrDisabledTrackingStop() {
        // Epoch 5 is older than the stored 7, so the service stops itself.
        assertTrue(stopped(startEpoch(5).first))
        // A restart alarm is scheduled first so the test can see that stopping for disabled
        // tracking also clears it.
        LocationTrackerStore.scheduleRestart(app, 7, 60_000)
        store(enabled = false)
        assertTrue(stopped(startEpoch(7).first))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun familyStopNamingAnOlderEpochIsRefused() {
        val (refused, sticky) = start(Intent("com.brinovel.location.FAMILY_STOP").putExtra("epoch", 5L))
        // The refused stop still returns sticky and the service keeps running; only a stop naming
        // the current epoch ends it.
        assertEquals(Service.START_STICKY, sticky)
        assertFalse(stopped(refused))
        assertTrue(stopped(start(Intent("com.brinovel.location.FAMILY_STOP").putExtra("epoch", 7L)).first))
    }

    @Test
    fun anUnexpectedDestroyInTheForegroundSchedulesARestart() {
        val (controller, _) = startEpoch(7)
        // Destroyed without asking to stop, so the service schedules one restart alarm carrying
        // its epoch.
        controller.destroy()
        val restart = alarms.scheduledAlarms.single()
        assertEquals(7L, shadowOf(restart.operation).savedIntent.getLongExtra("epoch", -1))
        assertEquals(ServiceState.IDLE, LocationTrackerStore.loadState(app).serviceState)
    }

    @Test
    fun aFailedUpdateRequestRecordsTheErrorAndShutsDown() {
        // Without fine location the update request fails, and the exception's class name is stored
        // as the last error.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (controller, _) = startEpoch(7)
        assertEquals("SecurityException", LocationTrackerStore.lastError(app))
        assertTrue(stopped(controller))
        assertTrue(PlayServices.locationRequests.isEmpty())
    }

    @Test
    fun fixesOfAReplacedEpochAreDropped() {
        val (controller, _) = startEpoch(7)
        val callback: LocationCallback = PlayServices.locationRequests.keys.single()
        // After shutdown, a late callback from the old registration adds no fix.
        controller.get().shutdown()
        callback.onLocationResult(LocationResult.create(listOf(fix(1.0))))
        assertEquals(0, LocationTrackerStore.fixes(app).length())
    }
}
