/*
 * Tests media selection through the module's pick flow: pick launches the system document picker
 * from the resumed activity, and the result is fed back through the React context as the system
 * would deliver it. A fake media store provider serves the chosen URIs, and held permissions are
 * read from the content resolver's persisted grants. Each new choice replaces the stored
 * selection, keeps grants only for the items it contains, and clears the module's seen and walked
 * sets, while a cancel or a failed write leaves the earlier selection and grant in place.
 */
package com.brinovel.media

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.brinovel.FakeMediaStore
import com.brinovel.MainActivity
import com.brinovel.TestPromise
import com.brinovel.module
import com.brinovel.reactContext
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The media choice as a user makes it: JavaScript calls pick, the system picker answers the activity. */
@RunWith(RobolectricTestRunner::class)
class MediaSafetyModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = reactContext()
    /**
     * A fully set up activity is needed, since pick starts the picker from it.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
    private val safety: MediaSafetyModule

    init {
        // The activity is attached before the module is created, so pick finds a current activity.
        context.onHostResume(activity)
        safety = module("BrinoVelMediaSafety", context)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    private fun held() = app.contentResolver.persistedUriPermissions.map { it.uri }.toSet()

    /** Opens the picker and answers it with [uris], or cancels it when there are none. */
    private fun choose(vararg uris: Uri): ReadableMap {
        val promise = TestPromise().also { safety.pick(it) }
        val started = shadowOf(activity).nextStartedActivityForResult
        // The request code the picker is expected to be started with.
        assertEquals(6121, started.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val data = if (uris.isEmpty()) null else Intent().apply {
            // The first URI becomes the clip's initial item and the rest are added after it, so
            // the order passed in is kept.
            clipData = ClipData.newRawUri("chosen", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        // No URIs means a cancel with no data, otherwise an OK result carrying the clip.
        context.onActivityResult(activity, 6121, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        return promise.await().value as ReadableMap
    }

    @Test
    fun aChoiceIsStoredWithItsGrantsAndReplacesTheLastOne() {
        val first = media.add(1, "image/jpeg", byteArrayOf(1))
        val second = media.add(1, "image/png", byteArrayOf(2))
        val video = media.add(1, "video/mp4", byteArrayOf(3))
        // Entries added before the pick, to show a new choice clears them.
        safety.seen.add("old verdict")
        safety.walked.add("old walk")
        val state = choose(first, second, video)
        assertEquals(3, state.getInt("selectedCount"))
        assertEquals("FULL", state.getString("access"))
        assertEquals(listOf("photo", "photo", "video"), safety.selection.readSelection().items.map { it.kind })
        assertEquals(setOf(first, second, video), held())
        assertTrue(safety.seen.isEmpty() && safety.walked.isEmpty())

        // Choosing again releases the grant of the item the new choice lacks; a text file is dropped.
        val text = media.add(1, "text/plain", byteArrayOf(4))
        // Three items are chosen but the text file is dropped, so the count is 2, and the grant
        // for first is released.
        assertEquals(2, choose(second, video, text).getInt("selectedCount"))
        assertEquals(setOf(second, video), held())
    }

    @Test
    fun aCancelledPickOrAFailedStoreKeepsTheSelection() {
        val first = media.add(1, "image/jpeg", byteArrayOf(1))
        choose(first)
        // A cancelled picker resolves with the previous state, so the count stays 1.
        assertEquals(1, choose().getInt("selectedCount"))
        // The store cannot write its temporary file: the previous selection stays, with its grant.
        File(app.filesDir, "media/selection.json.tmp/busy").apply { parentFile!!.mkdirs(); writeText("x") }
        val other = media.add(1, "image/jpeg", byteArrayOf(2))
        // Resolves with the old count of 1 rather than rejecting.
        assertEquals(1, choose(other).getInt("selectedCount"))
        assertEquals(listOf(first.toString()), safety.selection.readSelection().items.map { it.uri })
        assertEquals(setOf(first), held())
    }

    @Test
    fun pickRefusesWhenBusyOrWithoutAnActivity() {
        // Left unanswered, so this pick is still open.
        TestPromise().also { safety.pick(it) }
        assertEquals("busy", TestPromise().also { safety.pick(it) }.await().code)
        // Created without the activity-bearing context, so it has no activity to launch from.
        val detached: MediaSafetyModule = module("BrinoVelMediaSafety")
        assertEquals("unavailable", TestPromise().also { detached.pick(it) }.await().code)
    }
}
