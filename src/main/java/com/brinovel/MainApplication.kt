/*
 * Starts the app process: the bootstrap runs before the base context is attached. Then onCreate
 * tags crash reports, registers the monitoring notice and schedules the periodic health worker. It
 * re-shows the notice when a stored marker is set, and only after that loads native libraries and
 * the new-architecture entry point. The React host is built lazily from the autolinked package
 * list plus ChildGuardPackage, while the legacy ReactNativeHost accessor always throws.
 */
package com.brinovel

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import bootstrap.ApplicationBootstrap
import build.BuildFlavors
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.brinovel.childguard.ChildGuardPackage
import com.brinovel.childguard.ChildHealthWorker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import notice.MonitoringNotice

class MainApplication : Application(), ReactApplication, Configuration.Provider {

  /**
   * Built once, on first access, so the package list and host are only created when React first
   * asks for them.
   */
  override val reactHost: ReactHost by lazy {
    val context: Context = applicationContext
    val packages: ArrayList<ReactPackage> = PackageList(this).getPackages()
    packages.add(ChildGuardPackage())
    DefaultReactHost.getDefaultReactHost(
        context = context,
        packageList = packages,
        jsMainModulePath = "index",
        useDevSupport = false,
    )
  }

  /** WorkManager initialises itself on first use with this configuration. */
  override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

  override val reactNativeHost: ReactNativeHost
    get() {
      throw RuntimeException("You should not use ReactNativeHost directly in the New Architecture")
    }

  public override fun attachBaseContext(base: Context) {
    // Runs before super.attachBaseContext, so the bootstrap cannot rely on the base context being
    // set yet.
    ApplicationBootstrap.initialize()
    super.attachBaseContext(base)
  }

  override fun onCreate() {
    super.onCreate()
    if (BuildFlavors.enabled().isNotEmpty()) {
      // Tag crash reports with the build flavor.
      FirebaseCrashlytics.getInstance().setCustomKey("flavor", "direct")
    }
    MonitoringNotice.register(this)
    ChildHealthWorker.schedulePeriodic(this)

    // The indicator is shown again on launch while the local monitoring marker
    // is set. A missing or unreadable marker must never block startup.
    try {
      val preferences = getSharedPreferences("brinovel_monitoring_notice",
          Context.MODE_PRIVATE)
      // The default is false, so a missing preference file or key leaves the notice hidden.
      if (preferences.getBoolean("active", false)) {
        MonitoringNotice.show(this)
      }
    } catch (e: RuntimeException) {
    }

    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
