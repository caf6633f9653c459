/*
 * Starts the app under Robolectric the way Android would from the manifest. It then checks the
 * native module list, and checks that the monitoring indicator comes back on a launch while its
 * stored marker is set.
 */
package com.brinovel

import android.app.NotificationManager
import android.content.Context
import com.brinovel.childguard.ChildGuardPackage
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: Android creates MainApplication from the manifest and launches MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsTheAppAndRegistersEveryModule() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MainApplication)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Modules are created against a bridge context wrapping the real application, the same way
        // the package hands them to JavaScript.
        val names = ChildGuardPackage().createNativeModules(BridgeReactContext(app)).map { it.name }
        println("Started ${app.javaClass.simpleName} and ${activity.javaClass.simpleName}; modules: $names")
        // Counts distinct names, so two modules sharing a name would count once.
        assertEquals(19, names.toSet().size)
        assertTrue(names.all { it.startsWith("BrinoVel") })
    }

    @Test
    fun theMonitoringIndicatorIsShownAgainOnLaunchWhileItsMarkerIsSet() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Nothing is posted before the marker is set, so the single notification below can only
        // come from the second onCreate.
        assertTrue(notifications.allNotifications.isEmpty())
        app.getSharedPreferences("brinovel_monitoring_notice", Context.MODE_PRIVATE).edit().putBoolean("active", true).commit()
        app.onCreate() // the next launch
        val shown = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.monitoring_notice_title), shadowOf(shown).contentTitle)
    }
}
