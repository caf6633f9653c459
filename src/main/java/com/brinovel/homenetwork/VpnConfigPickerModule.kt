/*
 * Lets JavaScript pick a bounded number of small UTF-8 text files through the system document
 * picker and returns each file's cleaned-up name, decoded contents and byte length. pick keeps the
 * caller's promise in pending and launches the picker. PickerActivityListener sends results with
 * the matching request code to forward, which reads every chosen URI through baseName and
 * readBounded. One failing file rejects the whole pick, so callers get either every file or none.
 * invalidate rejects a promise that is still waiting and unregisters the listener.
 */
package com.brinovel.homenetwork

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * Multi-file picker for VPN configuration files. It opens the system document picker and
 * accepts only files within the size limit that decode as UTF-8 text without NUL bytes.
 */
class VpnConfigPickerModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Holds the promise of the one pick in flight; while it is non-null, further picks are rejected
   * with busy.
   */
  private var pending: Promise? = null
  /**
   * Both limits are set again on every pick, so a limit never carries over from an earlier call.
   */
  private var maxBytes = DEFAULT_MAX_BYTES
  private var maxFiles = DEFAULT_MAX_FILES
  private val listener = PickerActivityListener(this)

  init {
    reactContext.addActivityEventListener(listener)
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun pick(options: ReadableMap, promise: Promise) {
    if (pending != null) {
      promise.reject("busy", "busy")
      return
    }
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("unavailable", "unavailable")
      return
    }

    // Caller values are clamped with the defaults as ceilings: maxBytes 100000 becomes 65536, and
    // 0 becomes 1.
    maxBytes = if (options.hasKey("maxBytes")) {
      options.getInt("maxBytes").coerceIn(1, DEFAULT_MAX_BYTES)
    } else {
      DEFAULT_MAX_BYTES
    }
    maxFiles = if (options.hasKey("maxFiles")) {
      options.getInt("maxFiles").coerceIn(1, DEFAULT_MAX_FILES)
    } else {
      DEFAULT_MAX_FILES
    }

    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "*/*"
      // Multiple selection is offered only when more than one file is allowed.
      putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxFiles > 1)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // Stored before the launch so the result can find it, and cleared again if the launch throws
    // so the module does not stay busy.
    pending = promise
    try {
      activity.startActivityForResult(intent, REQUEST)
    } catch (error: Exception) {
      pending = null
      promise.reject("unavailable", "unavailable")
    }
  }

  override fun invalidate() {
    pending?.reject("unavailable", "unavailable")
    pending = null
    reactContext.removeActivityEventListener(listener)
    super.invalidate()
  }

  private fun forward(resultCode: Int, data: Intent?) {
    val promise = pending ?: return
    // Cleared before the promise is settled, so a second result cannot settle the same promise
    // again.
    pending = null

    if (resultCode != Activity.RESULT_OK || data == null) {
      // Cancelling resolves null instead of rejecting.
      promise.resolve(null)
      return
    }

    try {
      val uris = ArrayList<Uri>()
      // When clipData is present, only its items are used, and more than maxFiles items rejects
      // with too_many before anything is read; the single data URI is used only when there is no
      // clipData.
      data.clipData?.let { clip ->
        if (clip.itemCount > maxFiles) throw PickerFailure("too_many")
        for (index in 0 until clip.itemCount) uris.add(clip.getItemAt(index).uri)
      } ?: data.data?.let { uris.add(it) }
      if (uris.isEmpty()) {
        promise.resolve(null)
        return
      }

      val candidates = Arguments.createArray()
      uris.forEach { uri ->
        val name = baseName(uri)
        val bytes = readBounded(uri, maxBytes)
        val file = Arguments.createMap()
        file.putString("name", name)
        file.putString("contents", bytes.first)
        file.putInt("byteLength", bytes.second)
        candidates.pushMap(file)
      }
      val payload = Arguments.createMap()
      payload.putArray("files", candidates)
      promise.resolve(payload)
    } catch (error: PickerFailure) {
      promise.reject(error.reason, error.reason)
    } catch (error: Exception) {
      promise.reject("read_failed", "read_failed")
    }
  }

  private fun baseName(uri: Uri): String {
    var displayName: String? = null
    reactContext.contentResolver.query(
      uri,
      arrayOf(OpenableColumns.DISPLAY_NAME),
      null,
      null,
      null
    )?.use { cursor ->
      if (cursor.moveToFirst()) displayName = cursor.getString(0)
    }
    val base = displayName ?: uri.lastPathSegment ?: ""
    // Backslashes become slashes, so both path styles reduce to the last segment:
    // "C:\vpn\home.conf" gives "home.conf". Any name that fails SAFE_NAME, such as "my vpn.conf",
    // a name longer than 64 characters or an empty name, becomes "config.txt".
    val unix = base.replace('\\', '/')
    val leaf = unix.substringAfterLast('/', unix)
    return if (SAFE_NAME.matches(leaf)) leaf else "config.txt"
  }

  private fun readBounded(uri: Uri, limit: Int): Pair<String, Int> {
    val input = reactContext.contentResolver.openInputStream(uri)
      ?: throw PickerFailure("read_failed")
    val output = ByteArrayOutputStream()
    input.use { stream ->
      val buffer = ByteArray(4096)
      while (true) {
        val read = stream.read(buffer)
        if (read < 0) break
        // The size is checked before each write, so a file of exactly limit bytes passes, while
        // one byte more rejects with too_large and the rest is not read.
        if (output.size() + read > limit) throw PickerFailure("too_large")
        output.write(buffer, 0, read)
      }
    }
    val bytes = output.toByteArray()
    // NUL bytes are rejected even though they are valid UTF-8, and the strict decoder then turns
    // any malformed sequence into not_text.
    if (bytes.any { it.toInt() == 0 }) throw PickerFailure("not_text")
    val text = try {
      StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
    } catch (error: CharacterCodingException) {
      throw PickerFailure("not_text")
    }
    // The count is raw bytes, not characters: the text "é" gives a one-character string and 2.
    return text to bytes.size
  }

  companion object {
    const val NAME = "BrinoVelVpnConfigPicker"
    private const val REQUEST = 47210
    private const val DEFAULT_MAX_BYTES = 65536
    private const val DEFAULT_MAX_FILES = 5
    private val SAFE_NAME = Regex("^[A-Za-z0-9._-]{1,64}$")
  }

  private class PickerActivityListener(
    private val module: VpnConfigPickerModule
  ) : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?
    ) {
      // Results with other request codes are ignored.
      if (requestCode == REQUEST) module.forward(resultCode, data)
    }
  }

  /**
   * reason serves as both the rejection code and the message.
   */
  class PickerFailure(val reason: String) : Exception(reason)
}
