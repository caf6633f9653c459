package com.brinovel.petphoto

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID

import kotlin.math.max
import kotlin.math.min

/**
 * Lets the user pick one image with the Android system Photo Picker
 * (`ActivityResultContracts.PickVisualMedia`, ImageOnly) and returns it as an
 * upright JPEG whose long edge is at most 1024 px.
 *
 * Terminal contract: user cancel -> `{ cancelled: true }`; image chosen ->
 * `{ cancelled: false, base64, width, height, bytes }`; host destruction ->
 * `{ cancelled: true }`; module invalidation or no usable activity ->
 * `unavailable`; a second concurrent call -> `busy`.
 */
class PetPhotoPickerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    init {
        // Register for host lifecycle so a real `onHostDestroy` cancels an
        // in-flight pick.
        reactContext.addLifecycleEventListener(this)
    }

    /** Single outstanding ownership. */
    private class PendingTransaction(
        val requestId: String,
        val promise: Promise,
    ) {
        /** Registered result launcher; owned until the picked `(Uri?)`
         *  callback, cancel, or destruction lands. */
        var launcher: ActivityResultLauncher<PickVisualMediaRequest>? = null
    }

    private var current: PendingTransaction? = null

    /**
     * Set in [invalidate]: a `pick` that reaches the main thread afterwards
     * rejects `unavailable` instead of launching UI or registering a launcher
     * in a dying module. Only read and written on the main thread.
     */
    private var invalidated = false

    override fun getName(): String = NAME

    // MARK: JS surface

    @ReactMethod
    fun pick(requestId: String, promise: Promise) {
        // Every read and write of current and invalidated happens on the main thread, which
        // serialises pick, cancel, results and teardown.
        UiThreadUtil.runOnUiThread { pickOnMainThread(requestId, promise) }
    }

    @ReactMethod
    fun cancel(requestId: String) {
        // Main-thread hop so host ownership is read on its owning thread;
        // only a MATCHING requestId settles (stale cancel is a no-op).
        UiThreadUtil.runOnUiThread { cancelPending(requestId) }
    }

    /**
     * React Native's generic lifecycle hooks (`LifecycleEventListener`). Only
     * host DESTRUCTION cancels in-flight work; pause and resume are ignored.
     */
    override fun onHostDestroy() {
        UiThreadUtil.runOnUiThread {
            hostDestroyed()
        }
    }

    override fun onHostPause() {}
    override fun onHostResume() {}

    override fun invalidate() {
        // On the main thread, ordered with every `pick` hop: close the fence
        // and reject whatever is still pending.
        UiThreadUtil.runOnUiThread {
            invalidated = true
            val state = current
            if (state != null) {
                // Invalidation rejects with "unavailable" rather than resolving as cancelled.
                settle(state.requestId) { it.reject("unavailable", "unavailable") }
            }
        }
        // The listener is removed immediately, while the rejection above runs later on the main
        // thread.
        reactContext.removeLifecycleEventListener(this)
        super.invalidate()
    }

    // MARK: Picking

    // MainThread
    private fun pickOnMainThread(requestId: String, promise: Promise) {
        if (invalidated) {
            promise.reject("unavailable", "unavailable")
            return
        }
        // A second pick is turned away while one is pending; the first pick keeps its promise.
        if (current != null) {
            promise.reject("busy", "busy")
            return
        }
        val activity = reactContext.currentActivity as? ComponentActivity
        if (activity == null) {
            promise.reject("unavailable", "unavailable")
            return
        }

        val state = PendingTransaction(requestId, promise)
        // The pick becomes current before registering, so a failure in register or launch can
        // still settle it through settle(requestId).
        current = state

        try {
            // Register the result launcher against the activity, then launch.
            val launcher = activity.activityResultRegistry.register(
                "brinovel.petphoto." + UUID.randomUUID().toString(),
                ActivityResultContracts.PickVisualMedia(),
            ) { uri -> onPicked(requestId, uri) }
            state.launcher = launcher
            launcher.launch(
                PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                ),
            )
        } catch (exception: Exception) {
            // Registration or launch failed; never leave the promise hanging.
            settle(requestId) { it.reject("unavailable", "unavailable") }
        }
    }

    // MainThread: the system picker result callback.
    private fun onPicked(requestId: String, uri: Uri?) {
        val state = current
        // A result for a request that was already settled by cancel, destruction or invalidation
        // is dropped here.
        if (state == null || state.requestId != requestId) {
            return
        }
        // The launcher is released here; the promise stays owned until settled.
        state.launcher?.unregister()
        state.launcher = null
        if (uri == null) {
            settle(requestId) { it.resolve(cancelled()) }
            return
        }
        // Reading, decoding and encoding run off the main thread; the terminal
        // delivery always comes back to the main thread.
        Thread {
            try {
                val result = encode(uri)
                val payload = Arguments.createMap().apply {
                    putBoolean("cancelled", false)
                    // base64, never the raw local uri in JS.
                    putString("base64", Base64.encodeToString(result.bytes, Base64.NO_WRAP))
                    putInt("width", result.width)
                    putInt("height", result.height)
                    putInt("bytes", result.bytes.size)
                }
                UiThreadUtil.runOnUiThread {
                    // When a payload is present, the reason argument is never used.
                    deliverResult(requestId, payload, "unreadable")
                }
            } catch (exception: PickerFailure) {
                UiThreadUtil.runOnUiThread {
                    deliverResult(requestId, null, exception.reason)
                }
            } catch (exception: OutOfMemoryError) {
                UiThreadUtil.runOnUiThread {
                    deliverResult(requestId, null, "too_large")
                }
            } catch (exception: Exception) {
                UiThreadUtil.runOnUiThread {
                    deliverResult(requestId, null, "unreadable")
                }
            }
        }.start()
    }

    // MainThread: resolves with the payload, or rejects with the failure reason.
    private fun deliverResult(requestId: String, payload: WritableMap?, reason: String) {
        settle(requestId) {
            if (payload != null) {
                it.resolve(payload)
            } else {
                it.reject(reason, reason)
            }
        }
    }

    // MainThread; terminal cancel outcome.
    private fun cancelPending(requestId: String) {
        settle(requestId) { it.resolve(cancelled()) }
    }

    // MainThread; host destruction mid-pick.
    private fun hostDestroyed() {
        val state = current
        if (state == null) return
        settle(state.requestId) { it.resolve(cancelled()) }
    }

    /**
     * The single settlement point: nulls current and unregisters the launcher
     * BEFORE the promise settles, so terminal ownership cannot be overwritten.
     */
    // MainThread
    private fun settle(requestId: String, apply: (Promise) -> Unit) {
        val state = current
        if (state == null || state.requestId != requestId) {
            return
        }
        current = null
        state.launcher?.unregister()
        state.launcher = null
        apply(state.promise)
    }

    private fun cancelled(): WritableMap = Arguments.createMap().apply {
        putBoolean("cancelled", true)
    }

    // MARK: Encode core

    /**
     * Reads the picked image, applies its EXIF orientation, scales it so the
     * long edge is at most [MAX_SIDE], flattens it onto white and encodes it
     * as JPEG at [QUALITY]. Failures travel back as [PickerFailure] carrying
     * the wire tag (`unreadable` or `too_large`).
     */
    private fun encode(uri: Uri): EncodedJpeg {
        val bytes = readBounded(uri)
        // Read the bounds first, then decode at the largest power-of-two sample
        // size that keeps the long edge at or above MAX_SIDE.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val sourceWidth = bounds.outWidth
        val sourceHeight = bounds.outHeight
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw PickerFailure("unreadable")
        }
        // Multiplying as Long keeps width times height from overflowing Int. A 9000 x 8000 image
        // (72,000,000 px) is refused here before any pixels are decoded.
        if (sourceWidth.toLong() * sourceHeight > MAX_PIXELS) {
            throw PickerFailure("too_large")
        }
        var sampleSize = 1
        // Worked example: a 4032 px long edge gives 4032/2 = 2016 (at least 1024, so the sample
        // size becomes 2), then 4032/4 = 1008 (below 1024, so it stops). The image decodes at 2016
        // px and the exact scale below takes it to 1024. An image whose long edge is already under
        // 2048 keeps a sample size of 1.
        while (max(sourceWidth, sourceHeight) / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2
        }
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
            ?: throw PickerFailure("unreadable")
        // Rotation comes before scaling, so the limit applies to the upright size. With ROTATE_90,
        // a 2016 x 1512 decode becomes 1512 x 2016.
        val source = rotate(decoded, orientation(bytes))

        // The scale is capped at 1, so small images are never enlarged. A decoded 2016 x 1512
        // gives a scale of about 0.508 and a 1024 x 768 output. The max(1, ...) stops a very thin
        // image from truncating to a zero-sized bitmap.
        val scale = min(1f, MAX_SIDE.toFloat() / max(source.width, source.height))
        val stagedWidth = max(1, (source.width * scale).toInt())
        val stagedHeight = max(1, (source.height * scale).toInt())
        val staged = Bitmap.createBitmap(stagedWidth, stagedHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(staged)
        // JPEG has no alpha: transparent areas become white.
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(
            Bitmap.createScaledBitmap(source, stagedWidth, stagedHeight, true),
            0f,
            0f,
            null,
        )
        val stream = ByteArrayOutputStream()
        staged.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream)
        val encoded = stream.toByteArray()
        // This limit is checked on the final JPEG, after downscaling and compression.
        if (encoded.size > MAX_OUTPUT_BYTES) {
            throw PickerFailure("too_large")
        }
        // Returns the JPEG bytes together with the staged width and height.
        return EncodedJpeg(encoded, stagedWidth, stagedHeight)
    }

    /** EXIF orientation of the image bytes. */
    private fun orientation(jpegBytes: ByteArray): Int {
        try {
            // EXIF is read from the bytes already in memory, so the uri is not opened a second
            // time.
            val exif = ExifInterface(ByteArrayInputStream(jpegBytes))
            return exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        } catch (ignored: Exception) {
            // Unreadable EXIF is NOT a failure mode: upright it is.
            return ExifInterface.ORIENTATION_NORMAL
        }
    }

    /** Reads the picked content, refusing anything larger than [MAX_INPUT_BYTES]
     *  (by its reported size first, then while reading). */
    private fun readBounded(uri: Uri): ByteArray {
        // A missing cursor, an empty cursor or a null size does not fail the read; only a reported
        // size over the limit does.
        reactContext.contentResolver.query(
            uri, arrayOf(OpenableColumns.SIZE), null, null, null,
        ).use { cursor ->
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0) &&
                cursor.getLong(0) > MAX_INPUT_BYTES
            ) {
                throw PickerFailure("too_large")
            }
        }
        val input = reactContext.contentResolver.openInputStream(uri)
            ?: throw PickerFailure("unreadable")
        val output = ByteArrayOutputStream()
        input.use { stream ->
            val buffer = ByteArray(1 shl 14)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                // The limit is checked before writing, so the buffer never grows past
                // MAX_INPUT_BYTES. This catches content whose reported size is missing, null or
                // too small.
                if (output.size() + read > MAX_INPUT_BYTES) throw PickerFailure("too_large")
                output.write(buffer, 0, read)
            }
        }
        return output.toByteArray()
    }

    private fun rotate(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // postScale applies after postRotate, so this is a 90 degree turn followed by a
            // horizontal mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.postRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.postRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            else -> return bitmap
        }
        // The matrix changes the bounds, so width and height swap for 90 and 270 degree cases.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    class PickerFailure(val reason: String) : Exception(reason)

    companion object {
        const val NAME = "BrinoVelPetPhotoPicker"

        /**
         * 30 * 1024 * 1024 = 31,457,280 bytes of raw input.
         */
        private const val MAX_INPUT_BYTES = 30 * 1024 * 1024
        private const val MAX_OUTPUT_BYTES = 1_500_000
        private const val MAX_PIXELS: Long = 60_000_000L
        private const val MAX_SIDE = 1024
        private const val QUALITY = 82
    }
}
