/*
 * Keeps a diagnostics log of events, counters and timestamped facts as one JSON string in private
 * SharedPreferences, and classifies speeds from background location fixes. Each record method
 * loads the whole log, changes it, and saves it again. @Synchronized on the object keeps
 * concurrent calls in this process from overwriting each other, and diagnostics failures are
 * swallowed. onLocation stores each newer fix, derives a speed from the previous fix, classifies
 * it with classifySpeed, and either records a cooldown skip or triggers LocationTrackingService.
 */
package app.driving.tracking

import diagnostics.DiagnosticsStore
import geo.SpeedCalculator
import keys.PrefKeys
import storage.LocationStore

import android.content.Context
import android.location.Location
import android.util.Log

import com.facebook.react.bridge.ReactApplicationContext
import com.brinovel.location.LocationTrackingService

import org.json.JSONObject

/** Diagnostics and classification seams for driving detection. */
object DrivingDiagnostics {
  /**
   * Used as the event type and as the trigger reason passed to the tracking service.
   */
  private const val LEGACY_FAST_FIX = "fast_fix"
  private const val LOG_TAG = "ExampleDriving"

  /** Loads the stored diagnostics log. */
  fun loadDiagnostics(context: Context): DiagnosticsStore =
      DiagnosticsStore(
          context.applicationContext
              .getSharedPreferences("brinovel.driving.diagnostics", Context.MODE_PRIVATE)
              .getString("log", null)
      )

  /** Serialise diagnostics. */
  fun saveDiagnostics(context: Context, log: DiagnosticsStore) {
    // The whole log is rewritten on every save, with "v" set to 1 beside the three collections.
    val encoded = JSONObject()
        .put("v", 1)
        .put("events", log.events)
        .put("counts", log.counts)
        .put("facts", log.facts)
        .toString()
    // apply() writes to disk asynchronously, but the in-memory preferences update at once, so the
    // next load sees this log.
    context.applicationContext
        .getSharedPreferences("brinovel.driving.diagnostics", Context.MODE_PRIVATE)
        .edit()
        .putString("log", encoded)
        .apply()
  }

  /** Record event. */
  @Synchronized
  fun recordEvent(context: Context, type: String, detail: String?) {
    val now = System.currentTimeMillis()
    try {
      // Without the lock, two calls could load the same log and the later save would drop the
      // other's change.
      val log = loadDiagnostics(context)
      log.addEvent(type, now, detail)
      saveDiagnostics(context, log)
      // The log line is written only after the save succeeds; a null detail prints as empty.
      Log.i(LOG_TAG, "$type ${detail ?: ""}")
    } catch (_: RuntimeException) {
      // Diagnostics are observational only.
    }
  }

  /** Record fact. */
  @Synchronized
  fun recordFact(context: Context, key: String, value: String) {
    val now = System.currentTimeMillis()
    try {
      val log = loadDiagnostics(context)
      log.addFact(key, now, value)
      saveDiagnostics(context, log)
    } catch (_: RuntimeException) {
      // Diagnostics are observational only.
    }
  }

  /** Count event. */
  @Synchronized
  fun countEvent(context: Context, type: String) {
    try {
      val log = loadDiagnostics(context)
      log.countEvent(type)
      saveDiagnostics(context, log)
    } catch (_: RuntimeException) {
      // Diagnostics are observational only.
    }
  }

  fun isDiagnosticsEmpty(context: Context): Boolean =
      try {
        val log = loadDiagnostics(context)
        // Facts are ignored here, and a failed load counts as empty.
        log.events.length() == 0 && log.counts.length() == 0
      } catch (_: RuntimeException) {
        true
      }

  /** Get registration version. */
  fun getRegistrationVersion(context: Context): String? =
      try {
        // An empty "v" string is returned as null, the same as a missing fact.
        loadDiagnostics(context).facts.optJSONObject(PrefKeys.factKey("registration"))?.optString("v")
            ?.takeIf { it.isNotEmpty() }
      } catch (_: RuntimeException) {
        // With null, recordRegistration sees a change and always logs the event.
        null
      }

  /** Maximum reported length for a sanitized exception class name. */
  const val MAX_ERROR_LENGTH = 60

  /** Summarize errors without exposing arbitrary exception messages. */
  fun describeError(error: Exception): String {
    // Anonymous classes have an empty simple name, so "Error" is used instead.
    val name = error::class.java.simpleName.ifEmpty { "Error" }
    val safe = buildString {
      for (char in name) {
        // Only ASCII letters, digits and the listed punctuation are kept, so unexpected characters
        // are dropped.
        if ((char.isLetterOrDigit() && char < '\u0080') || char in "_:.=,>-") append(char)
      }
    }
    return safe.take(MAX_ERROR_LENGTH)
  }

  /** Classifies a speed, preferring the platform speed when its accuracy is acceptable. */
  fun classifySpeed(
      platformMs: Double?,
      accuracyM: Double?,
      derivedMs: Double?,
      thresholds: SpeedThresholds,
  ): SpeedClassification {
    val maxMs = thresholds.maxSpeed
    val minMs = thresholds.minSpeed
    // Unknown accuracy does not disqualify the platform speed; only an accuracy worse than
    // maxAccuracyM does.
    val platformUsable =
        platformMs != null &&
            (accuracyM == null || accuracyM <= thresholds.maxAccuracyM)
    // platformUsable already proves that platformMs is not null.
    if (platformUsable && platformMs!! >= minMs && platformMs <= maxMs) {
      return SpeedClassification(
          "platform_speed",
          label(platformMs, thresholds),
          true,
      )
    }
    // The derived speed is used when the platform speed is unusable or out of range. Example: min
    // 8, max 60, platform 2 and derived 10 give derived_speed, fast, true.
    if (derivedMs != null && derivedMs >= minMs && derivedMs <= maxMs) {
      return SpeedClassification(
          "derived_speed",
          label(derivedMs, thresholds),
          true,
      )
    }
    // If neither speed is in range, the platform label is reported when that speed is usable,
    // otherwise the derived one. Example: platform 70 gives "implausible" and false.
    return SpeedClassification(
        if (platformUsable) "platform_speed" else "derived_speed",
        label(if (platformUsable) platformMs else derivedMs, thresholds),
        false,
    )
  }

  /**
   * The checks run in order, so this assumes stillSpeed ≤ minSpeed ≤ maxSpeed. With still 1, min 8
   * and max 60: 0.5 is still, 5 is slow, 60 is fast, 61 is implausible.
   */
  private fun label(value: Double?, thresholds: SpeedThresholds): String =
      when {
        value == null || value.isNaN() || value < 0 -> "none"
        value < thresholds.stillSpeed -> "still"
        value < thresholds.minSpeed -> "slow"
        value <= thresholds.maxSpeed -> "fast"
        else -> "implausible"
      }

  /** Persist a background fix sample and detect driving transitions from speed. */
  fun onLocation(reactContext: ReactApplicationContext, location: Location) {
    try {
      // Without stored thresholds, nothing is saved or counted.
      val thresholds = LocationStore.thresholds(reactContext) ?: return
      // A zero accuracy is treated as unknown.
      val accuracyM =
          if (location.hasAccuracy() && location.accuracy > 0.0f) location.accuracy.toDouble()
          else null
      val fix = LocationFix(location.time, location.latitude, location.longitude, accuracyM)
      val previous = LocationStore.lastFix(reactContext)
      // Fixes no newer than the stored one are dropped, so the derived speed always has a positive
      // time gap.
      if (previous != null && fix.timeMs <= previous.timeMs) return
      LocationStore.saveFix(reactContext, fix)
      countEvent(reactContext, "bg_fixes")
      // The first fix has no previous fix, so its derived speed is null.
      val derived = previous?.let { SpeedCalculator.derivedSpeed(it, fix) }
      val classification =
          classifySpeed(
              if (location.hasSpeed()) location.speed.toDouble() else null,
              accuracyM,
              derived,
              thresholds,
          )
      val detectionSource = classification.source
      val speedClass = classification.speedClass
      val passed = classification.fast
      if (passed) {
        // The cooldown is checked against wall-clock time, not the fix time.
        if (
            LocationStore.isCoolingDown(
                reactContext,
                thresholds,
                System.currentTimeMillis(),
            )
        ) {
          recordEvent(reactContext, LEGACY_FAST_FIX, "src=periodic,by=$detectionSource,skipped=cooldown")
        } else {
          recordEvent(reactContext, LEGACY_FAST_FIX, "src=periodic,by=$detectionSource,class=$speedClass")
          LocationTrackingService.trigger(
              reactContext,
              LEGACY_FAST_FIX,
              detectionSource,
              true,
          )
        }
      } else if (speedClass == "slow") {
        // Only slow fixes are counted; still, none and implausible ones are not.
        countEvent(reactContext, "bg_fixes_slow")
      }
    } catch (error: RuntimeException) {
      // By this point the fix may already have been saved.
      recordEvent(reactContext, LEGACY_FAST_FIX, "error=${describeError(error)}")
    }
  }
}
