/*
 * Passes fused location fixes delivered by broadcast to LocationTrackerStore.handleLocations, and
 * ignores other actions and intents that carry no location result.
 */
package com.brinovel.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult
import tracker.LocationTrackerStore

class CurrentLocationReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != "com.brinovel.location.CURRENT_LOCATION") return
    if (!LocationResult.hasResult(intent)) return
    val result = LocationResult.extractResult(intent)
    if (result != null) {
      LocationTrackerStore.handleLocations(context, result.locations)
    }
  }
}
