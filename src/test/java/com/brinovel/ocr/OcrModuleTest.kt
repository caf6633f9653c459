/*
 * Tests the OCR module against real ML Kit text recognition on pictures drawn here and served from
 * a fake media store. The Before step sets up ML Kit, records consent and grants image access, and
 * individual tests then withdraw access or consent to check each rejection code. Library paging is
 * followed page by page, each page's last cursor feeding the next request until a page comes back
 * empty.
 */
package com.brinovel.ocr

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.brinovel.FakeMediaStore
import com.brinovel.TestPromise
import com.brinovel.consentToPictureChecking
import com.brinovel.module
import com.facebook.react.bridge.ReadableMap
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OcrModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ocr: OcrModule = module("BrinoVelOcr")
    private val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")

    @Before
    fun consentAndAccess() {
        // What the provider ML Kit's manifest declares does at process start.
        MlKitContext.initializeIfNeeded(app)
        // Consent is recorded before each test; later calls withdraw parts of it.
        consentToPictureChecking(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    }

    private fun picture(words: String): ByteArray {
        // Wide enough for a line of 64-pixel text drawn at x 30.
        val bitmap = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            drawText(words, 30f, 120f, Paint().apply { color = Color.BLACK; textSize = 64f; isAntiAlias = true })
        }
        // PNG at quality 100, so the drawn text reaches the recognizer without loss.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * A longer wait, since recognition runs the real model.
     */
    private fun recognize(uri: String) = TestPromise().also { ocr.recognize(uri, it) }.await(60)

    @Test
    fun recognizesTheWordsInAPicture() {
        val uri = media.add(100, "image/png", picture("Hello Brinovel 42"))
        val result = recognize(uri.toString()).value as ReadableMap
        assertTrue(result.getString("text")!!, result.getString("text")!!.contains("Hello Brinovel 42"))
        val block = result.getArray("blocks")!!.getMap(0)
        assertEquals("Hello Brinovel 42", block.getArray("lines")!!.getString(0))
    }

    @Test
    fun refusesWhatItMayNotOrCannotRead() {
        // A file URI is refused outright; only media store URIs are read.
        assertEquals("unsupported_uri", recognize("file:///sdcard/a.png").code)
        // A stored item whose bytes are not an image gives unreadable.
        assertEquals("unreadable", recognize(media.add(100, "image/png", "not a picture".toByteArray()).toString()).code)
        val uri = media.add(100, "image/png", picture("x")).toString()
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Taking back the permission gives its own code.
        assertEquals("no_media_access", recognize(uri).code)
        consentToPictureChecking(app, photos = false)
        assertEquals("photos_not_requested", recognize(uri).code)
        consentToPictureChecking(app, parent = false)
        assertEquals("not_consented", recognize(uri).code)
    }

    private fun page(cursor: String?, limit: Int = 2) =
        TestPromise().also { ocr.imagesForText(cursor, limit.toDouble(), it) }.await().value as ReadableMap

    @Test
    fun pagesTheLibraryInModifiedThenIdOrder() {
        // Modified values 30, 10, 20, 10, 30 go in at indexes 0 to 4.
        val uris = listOf(30L, 10L, 20L, 10L, 30L).map { media.add(it, "image/jpeg", byteArrayOf(1)) }
        val seen = ArrayList<String>()
        var cursor: String? = null
        do {
            val items = page(cursor).getArray("items")!!
            for (i in 0 until items.size()) seen.add(items.getMap(i).getString("uri")!!)
            // The last item's cursor resumes the next page; an empty page ends the loop.
            cursor = if (items.size() > 0) items.getMap(items.size() - 1).getString("cursor") else null
        } while (cursor != null)
        // Ordered by modified value, then by insertion: 10 gives indexes 1 and 3, 20 gives 2, and
        // 30 gives 0 and 4.
        assertEquals(listOf(1, 3, 2, 0, 4).map { uris[it].toString() }, seen)

        consentToPictureChecking(app, parent = false)
        val blocked = page(null)
        // Without consent, paging resolves with an unavailable reason and no items instead of
        // rejecting.
        assertEquals("not_consented", blocked.getString("unavailable"))
        assertEquals(0, blocked.getArray("items")!!.size())
    }
}
