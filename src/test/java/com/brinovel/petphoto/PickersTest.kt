/*
 * Robolectric tests that drive the pet photo and VPN config picker modules end to end. Each test
 * calls pick with a TestPromise, answers the intent that was started for a result on the resumed
 * MainActivity, and then checks either the resolved map or the rejection code. Both modules share
 * one React context, which is resumed with that activity, and one FakeMediaStore whose content
 * URIs are the picked files. Photo answers go through the activity shadow's receiveResult. Config
 * answers go straight to the context's onActivityResult with the started request code.
 */
package com.brinovel.petphoto

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.util.Base64
import com.brinovel.FakeMediaStore
import com.brinovel.MainActivity
import com.brinovel.TestPromise
import com.brinovel.homenetwork.VpnConfigPickerModule
import com.brinovel.module
import com.brinovel.reactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Picks as a user makes them: JavaScript calls pick, the system picker answers the real activity. */
@RunWith(RobolectricTestRunner::class)
class PickersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = reactContext()
    /**
     * setup() takes the activity through create, start and resume, so it can be the host that
     * starts pickers for a result.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
    private val photos: PetPhotoPickerModule
    private val vpn: VpnConfigPickerModule

    init {
        // The modules are created only after the host resumes with this activity. The module built
        // later from "BrinoVelPetPhotoPicker" alone, without this context, is expected to answer
        // "unavailable".
        context.onHostResume(activity)
        photos = module("BrinoVelPetPhotoPicker", context)
        vpn = module("BrinoVelVpnConfigPicker", context)
    }

    /**
     * Work posted to the paused main looper runs only here. The pick's startActivityForResult must
     * have happened before an answer reads nextStartedActivityForResult.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun pickPhoto(id: String) = TestPromise().also { photos.pick(id, it); idle() }

    /** The photo picker answers: the picked item's URI, or nothing when the user backs out. */
    private fun answerPhoto(uri: Uri?) {
        // Answering with the intent that was actually started lets receiveResult route the result
        // to that request.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(
            started.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, uri?.let { Intent().setData(it) },
        )
    }

    private fun jpeg(width: Int, height: Int, orientation: Int): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366cc.toInt()) }
        val file = File(app.cacheDir, "pick.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The orientation tag is written into the saved file after compressing, and that file's
        // bytes are what the media store serves.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString()) }.saveAttributes()
        return media.add(1, "image/jpeg", file.readBytes())
    }

    /** A grey [side] x [side] PNG, built row by row so no bitmap of that size is ever held. */
    private fun hugePng(side: Int): ByteArray {
        fun chunk(type: String, body: ByteArray): ByteArray {
            val typed = type.toByteArray() + body
            // The CRC covers the type and the body, while the length field counts the body alone.
            val crc = CRC32().apply { update(typed) }.value.toInt()
            return ByteBuffer.allocate(4).putInt(body.size).array() + typed + ByteBuffer.allocate(4).putInt(crc).array()
        }
        val pixels = ByteArrayOutputStream()
        // Each row is one filter byte plus side samples, all zero. An 8000-side image therefore
        // deflates to a small buffer while still declaring 64 million pixels.
        DeflaterOutputStream(pixels).use { out -> val row = ByteArray(side + 1); repeat(side) { out.write(row) } }
        // The IHDR body holds width, height, bit depth 8, colour type 0 (greyscale), and zero
        // compression, filter and interlace methods.
        val header = ByteBuffer.allocate(13).putInt(side).putInt(side).put(byteArrayOf(8, 0, 0, 0, 0)).array()
        return byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + chunk("IHDR", header) +
            chunk("IDAT", pixels.toByteArray()) + chunk("IEND", ByteArray(0))
    }

    private fun awaitPhoto(promise: TestPromise) = promise.await(60)

    @Test
    fun aPickedPhotoComesBackUprightAndBounded() {
        val promise = pickPhoto("r1")
        answerPhoto(jpeg(3000, 2000, ExifInterface.ORIENTATION_ROTATE_90))
        val result = awaitPhoto(promise).value as ReadableMap
        assertFalse(result.getBoolean("cancelled"))
        // Worked case: 3000x2000 rotated 90 degrees is upright 2000x3000. Bounding the long side
        // to 1024 gives 2000 * 1024 / 3000 = 682.67, which is expected as 682.
        assertEquals(682, result.getInt("width"))
        assertEquals(1024, result.getInt("height"))
        val bytes = Base64.decode(result.getString("base64"), Base64.NO_WRAP)
        // "bytes" must equal the length of the decoded JPEG, not of the base64 text.
        assertEquals(bytes.size, result.getInt("bytes"))
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(682 to 1024, decoded.width to decoded.height)
    }

    @Test
    fun photoPickRules() {
        val backedOut = pickPhoto("r1")
        answerPhoto(null)
        assertEquals(true, (awaitPhoto(backedOut).value as ReadableMap).getBoolean("cancelled"))

        val pending = pickPhoto("r2")
        // A second pick while r2 is open is rejected "busy" and leaves r2 pending.
        assertEquals("busy", pickPhoto("r3").code)
        // A cancel whose id does not match the open pick leaves it unsettled. Only "r2" resolves
        // it, as a cancelled map.
        photos.cancel("stale")
        idle()
        assertFalse(pending.isSettled)
        photos.cancel("r2")
        idle()
        assertEquals(true, (pending.value as ReadableMap).getBoolean("cancelled"))

        // An 8000x8000 PNG is expected to be rejected "too_large", and bytes that are no image at
        // all "unreadable".
        for ((bytes, code) in listOf(hugePng(8000) to "too_large", "plain words".toByteArray() to "unreadable")) {
            val promise = pickPhoto("r-$code")
            answerPhoto(media.add(1, "image/png", bytes))
            assertEquals(code, awaitPhoto(promise).code)
        }

        val nowhere: PetPhotoPickerModule = module("BrinoVelPetPhotoPicker")
        assertEquals("unavailable", TestPromise().also { nowhere.pick("r9", it); idle() }.await().code)
    }

    /**
     * Options become a JavaOnlyMap of ints, empty by default. Unlike pickPhoto, nothing idles the
     * looper here.
     */
    private fun pickConfigs(options: Map<String, Int> = emptyMap()) =
        TestPromise().also { p -> vpn.pick(JavaOnlyMap().apply { options.forEach { (k, v) -> putInt(k, v) } }, p) }

    /** The document picker answers the activity with the chosen files. */
    private fun answerConfigs(vararg uris: Uri) {
        val started = shadowOf(activity).nextStartedActivityForResult
        val data = Intent().apply {
            // The first URI seeds the ClipData and the rest are added as items. uris.first()
            // throws on an empty call, so at least one URI is needed.
            clipData = ClipData.newRawUri("configs", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        context.onActivityResult(activity, started.requestCode, Activity.RESULT_OK, data)
    }

    @Test
    fun pickedConfigFilesComeBackAsText() {
        val promise = pickConfigs()
        answerConfigs(
            media.add(1, "text/plain", "[Interface]\n".toByteArray(), name = "C:\\vpn\\home.conf"),
            media.add(1, "text/plain", "é".toByteArray(), name = "my vpn.conf"),
        )
        val files = (promise.await().value as ReadableMap).getArray("files")!!
        assertEquals("home.conf", files.getMap(0).getString("name"))
        assertEquals("[Interface]\n", files.getMap(0).getString("contents"))
        // "my vpn.conf" is expected to be named "config.txt".
        assertEquals("config.txt", files.getMap(1).getString("name"))
        // "é" is two bytes in UTF-8, so byteLength counts bytes, not characters.
        assertEquals(2, files.getMap(1).getInt("byteLength"))
    }

    @Test
    fun configPickRules() {
        val cancelled = pickConfigs()
        assertEquals("busy", pickConfigs().await().code)
        context.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
        // A cancelled config pick resolves to null, not to a map with "cancelled" as the photo
        // picker does.
        assertNull(cancelled.await().value)

        // The activity is recreated while the picker is open: the result reaches the new one first.
        val recreated = pickConfigs()
        val requestCode = shadowOf(activity).nextStartedActivityForResult.requestCode
        // The new activity is only created, never resumed, yet the result delivered to it must
        // still settle the promise of the pick that was opened from the first activity.
        val newActivity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        context.onActivityResult(newActivity, requestCode, Activity.RESULT_CANCELED, null)
        assertNull(recreated.await().value)

        val cases = listOf(
            Triple(emptyMap(), arrayOf(media.add(1, "text/plain", byteArrayOf(65, 0, 66))), "not_text"),
            Triple(mapOf("maxBytes" to 4), arrayOf(media.add(1, "text/plain", "12345".toByteArray())), "too_large"),
            Triple(mapOf("maxFiles" to 1), Array(2) { media.add(1, "text/plain", "a".toByteArray()) }, "too_many"),
        )
        for ((options, uris, code) in cases) {
            val promise = pickConfigs(options)
            answerConfigs(*uris)
            assertEquals(code, promise.await().code)
        }
    }
}
