/*
 * Deletes two pieces of storage, a private SharedPreferences file and an AndroidKeyStore entry.
 * Each removal is tried on its own. An exception only leaves that step's flag false. The promise
 * always resolves with a boolean and never rejects.
 */
package com.brinovel.legacycleanup

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.security.KeyStore

/**
 * Removes the retired tag-binding SharedPreferences file and its AndroidKeyStore alias.
 * Resolves true only when the preferences were cleared and the alias is gone.
 */
class LegacyTagCleanupModule(
  reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun clear(promise: Promise) {
    val context = reactApplicationContext.applicationContext
    var preferencesCleared = false
    try {
      // commit writes synchronously and returns whether the write succeeded.
      preferencesCleared = context
        .getSharedPreferences(RETIRED_PREFS, Context.MODE_PRIVATE)
        .edit()
        .clear()
        .commit()
    } catch (error: Exception) {
    }

    var aliasRemoved = false
    try {
      val keyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
      if (keyStore.containsAlias(RETIRED_ALIAS)) keyStore.deleteEntry(RETIRED_ALIAS)
      // The alias is checked again after the delete, so an alias that never existed also counts as
      // removed and repeated calls keep resolving true.
      aliasRemoved = !keyStore.containsAlias(RETIRED_ALIAS)
    } catch (error: Exception) {
    }

    promise.resolve(preferencesCleared && aliasRemoved)
  }

  companion object {
    const val NAME = "BrinoVelLegacyTagCleanup"
    private const val RETIRED_PREFS = "brinovel.tag-bindings"
    private const val RETIRED_ALIAS = "brinovel.tag-binding.wrap"
    private const val PROVIDER = "AndroidKeyStore"
  }
}
