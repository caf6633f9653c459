/*
 * Lets the user choose the photos and videos that picture checking may read. pick opens the system
 * picker and keeps the caller's promise in pendingPicker; MediaPickerResultListener stores the
 * chosen items in the selection, moves the read grants over and resolves accessState().
 */
package com.brinovel.media

import android.content.Intent
import app.findings.outbox.MediaAccessHelper
import app.findings.outbox.MediaPickerResultListener
import app.findings.outbox.SelectedMediaStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File

class MediaSafetyModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    /** The promise of the pick in flight; while it is set, further picks are rejected with busy. */
    internal var pendingPicker: Promise? = null

    internal val selection: SelectedMediaStore by lazy {
        SelectedMediaStore(reactContext, File(reactContext.filesDir, "media/selection.json"))
    }

    /** Verdicts cached for the current selection; cleared when it changes. */
    internal val seen: MutableSet<String> = HashSet()

    /** Items already walked under the current selection; cleared when it changes. */
    internal val walked: MutableSet<String> = HashSet()

    init {
        reactContext.addActivityEventListener(MediaPickerResultListener(this))
    }

    override fun getName(): String = "BrinoVelMediaSafety"

    /** Opens the system picker for images and videos; resolves [accessState] once it answers. */
    @ReactMethod
    fun pick(promise: Promise) {
        if (pendingPicker != null) {
            promise.reject("busy", "busy")
            return
        }
        val activity = reactContext.currentActivity
        if (activity == null) {
            promise.reject("unavailable", "unavailable")
            return
        }
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        pendingPicker = promise
        try {
            activity.startActivityForResult(intent, PICK_REQUEST)
        } catch (error: Exception) {
            pendingPicker = null
            promise.reject("unavailable", "unavailable")
        }
    }

    /** The media access held now over the stored selection, described for the user. */
    internal fun accessState(): WritableMap {
        val stored = selection.readSelection()
        val grants = MediaAccessHelper.resolveAccess(reactContext, stored)
        return Arguments.createMap().apply {
            putString("access", grants.access.name)
            putBoolean("photos", grants.photos)
            putBoolean("videos", grants.videos)
            putInt("selectedCount", stored.items.size)
            putString("description", MediaAccessHelper.describeAccess(grants.access, stored.items.size))
        }
    }

    internal companion object {
        /** The request code MediaPickerResultListener answers. */
        const val PICK_REQUEST = 6121
    }
}
