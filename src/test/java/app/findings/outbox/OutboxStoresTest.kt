/*
 * Exercises the outbox's file-backed stores under Robolectric, with every test writing into one
 * outbox folder in the app's files directory. The selection store runs against a fake media
 * library. The finding and deletion queues are checked against their limits and against damaged
 * files, and the model store and index against their on-disk formats. Several tests write a file
 * by hand to stand for an interrupted or damaged write, then check that the store refuses it
 * rather than reading it as empty.
 */
package app.findings.outbox

import android.Manifest
import android.content.Intent
import app.convert.ModelReleaseIds
import com.brinovel.FakeMediaStore
import com.brinovel.media.FindingOutbox
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OutboxStoresTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(app.filesDir, "outbox").apply { mkdirs() }
    /**
     * A 64-character content hash. Findings for one enrollment that share it and their version
     * count once, as the pending-queue test shows.
     */
    private val hash = "a".repeat(64)

    /**
     * Fills every field with a default, so each test changes only what it checks; the dedupe
     * checks vary contentHash or version.
     */
    private fun finding(id: String, enrollment: String = "e1", version: String = "v1", contentHash: String = hash) =
        PendingFinding(id, enrollment, "model", version, 0.7f, MediaFinding(contentHash, "photo", 0.9f, 1L, 2L, 1, 1))

    @Test
    fun pruneDropsDeletedAndUnpermittedItemsButReportsOnlyTheDeleted() {
        // Registers the fake under the "media" authority, which MediaStore content URIs carry, so
        // the resolver sends the store's queries and opens to it.
        val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Three items with distinct bytes, each with a different fate: kept, deleted from the
        // library, or made unreadable.
        val kept = media.add(1, "image/jpeg", byteArrayOf(1), volume = "internal")
        val deleted = media.add(1, "image/jpeg", byteArrayOf(2), volume = "internal")
        val denied = media.add(1, "image/jpeg", byteArrayOf(3), volume = "internal")
        val store = SelectedMediaStore(app, File(dir, "selection.json"))
        val items = listOf(kept, deleted, denied).map { SelectedItem(it.toString(), "photo", true) }
        // A persisted read grant is taken for all three, so the last assertion can show which
        // grants pruning releases.
        listOf(kept, deleted, denied).forEach {
            app.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        assertTrue(store.writeSelection(SelectedMediaRecord(items, 5L)))
        // The deleted row leaves the fake's table. The denied item stays listed, but its openFile
        // throws SecurityException.
        app.contentResolver.delete(deleted, null, null)
        media.denied.add(denied.lastPathSegment!!.toLong())

        var reported: List<SelectedItem> = emptyList()
        // The callback receives only the items gone from the library; the unreadable one is
        // dropped from the selection without being reported.
        val pruned = store.pruneDeletedItems { reported = it }
        assertEquals(listOf(kept.toString()), pruned.items.map { it.uri })
        assertEquals(listOf(deleted.toString()), reported.map { it.uri })
        // Only the kept item's grant remains, so pruning released the grants of both dropped
        // items.
        assertEquals(listOf(kept), app.contentResolver.persistedUriPermissions.map { it.uri })
    }

    @Test
    fun anInterruptedWriteIsRecoveredOrReadAsUnknownNeverEmpty() {
        val file = File(dir, "selection.json")
        val store = SelectedMediaStore(app, file)
        val record = SelectedMediaRecord(listOf(SelectedItem("content://x/1", "photo", false)), 9L)
        assertTrue(store.writeSelection(record))
        // An interrupted replace left only the backup of the committed file: it is put back.
        file.renameTo(File(dir, "selection.json.bak"))
        assertEquals(record, store.readSelection())
        // A backup that cannot be settled leaves the selection unknown, not empty.
        File(dir, "selection.json.bak/stuck").apply { parentFile!!.mkdirs(); writeText("x") }
        // The record read back is marked unknown instead of being an empty selection, so callers
        // can tell lost data from nothing chosen.
        assertFalse(store.readSelection().known)
    }

    @Test
    fun pendingFindingsAreDedupedBoundedAndNeverReadAsEmptyWhenDamaged() {
        val file = File(dir, "pending.json")
        val queue = PendingFindingQueue(file)
        assertTrue(queue.enqueue(listOf(finding("1"), finding("2", contentHash = "b".repeat(64)))))
        // Finding 3 repeats finding 1's hash and version for e1, so the count stays 2. Finding 4
        // differs only in version, so it is added, giving 3.
        assertTrue(queue.enqueue(listOf(finding("3"))))
        assertEquals(2, queue.countFor("e1"))
        assertTrue(queue.enqueue(listOf(finding("4", version = "v2"))))
        assertEquals(3, queue.countFor("e1"))

        // 3 stored plus 497 makes 500, so the next enqueue returns false and the size stays 500.
        // Padding each index to 64 with 'c' gives every finding its own hash.
        val many = (0 until 497).map { finding("m$it", contentHash = it.toString().padStart(64, 'c')) }
        assertTrue(queue.enqueue(many))
        assertFalse(queue.enqueue(listOf(finding("x", contentHash = "d".repeat(64)))))
        assertEquals(500, queue.read().size)

        // Once the file holds a record with a malformed hash and missing fields, read throws
        // StorageUnavailable. Enqueue then refuses to write rather than start a new empty queue
        // over it.
        file.writeText("[{\"id\":\"1\",\"content_hash\":\"short\",\"kind\":\"photo\"}]")
        assertThrows(FindingOutbox.StorageUnavailable::class.java) { queue.read() }
        assertFalse(queue.enqueue(listOf(finding("5"))))
    }

    @Test
    fun deletionQueueReadsBackWhatItWroteAndRefusesDamage() {
        val file = File(dir, "deletions.json")
        val queue = DeletionQueue(file)
        // Before anything is written, a lookup for an enrollment gives null.
        assertNull(queue.tombstonesFor("e1"))
        // 250 tombstones for e1 read back as 200, while e2's single entry is kept.
        val entries = (0 until 250).map { SourceTombstone("s$it", "e1", hash) } + SourceTombstone("t", "e2", hash)
        assertTrue(queue.writeTombstones(entries))
        assertEquals(200, queue.tombstonesFor("e1")!!.entries.size)
        assertEquals(1, queue.tombstonesFor("e2")!!.entries.size)
        // An entry without its hash makes readTombstones throw. clearQueue is the way out, and
        // reading afterwards gives an empty list.
        file.writeText("[{\"id\":\"s\",\"enrollment\":\"e1\"}]")
        assertThrows(FindingOutbox.StorageUnavailable::class.java) { queue.readTombstones() }
        assertTrue(queue.clearQueue())
        assertTrue(queue.readTombstones().isEmpty())
    }

    @Test
    fun modelStoreLoadsOnlyAVerifiedRelease() {
        val store = ModelStore(File(dir, "models"))
        val weights = "weights".toByteArray()
        val card = JSONObject().put("name", "m").put("version", "1").put("threshold", 0.5).put("input_size", 4)
            .put("labels", org.json.JSONArray(listOf("safe", "flag"))).put("flagged_label", "flag")
            .put("layout", "nhwc").put("pixel_range", "unit").put("output_transform", "softmax")
            .put("runtime", "onnx").toString()
        // The release id is derived from the name, version and both file digests, and the manifest
        // written below repeats them, so the staged files can be checked against it.
        val weightsSha = ModelReleaseIds.sha256Hex(weights)
        val cardSha = ModelReleaseIds.sha256Hex(card.toByteArray())
        val id = ModelReleaseIds.releaseId("m", "1", weightsSha, cardSha)
        // The card, weights and manifest go into a staging directory under the names the store
        // looks for; install then takes that directory under the id.
        val staging = store.createStagingDir()!!
        File(staging, "image-safety.card.json").writeText(card)
        File(staging, "image-safety.onnx").writeBytes(weights)
        File(staging, "manifest.json").writeText(
            ModelReleaseIds.manifestJson(id, ModelRelease("m", "1", "u", weightsSha, RuntimeType.ONNX, card), weightsSha, cardSha),
        )
        assertTrue(store.install(staging, id))
        val installed = store.loadInstalled()
        assertNotNull(installed)
        assertEquals(id, installed!!.id)

        // Changed weights no longer match the manifest, so nothing loads.
        File(installed.directory, "image-safety.onnx").writeBytes("tampered".toByteArray())
        assertNull(store.loadInstalled())
    }

    @Test
    fun aNewModelDropsTheStampsAndRemembersThePreviousOne() {
        // A stamp file whose header names model m1, followed by one stamp line.
        val file = File(dir, "index.txt").apply { writeText("#model m1\n/a,1,2") }
        val index = ModelIndex(file)
        // Setting the same model leaves the file as it was. A different model rewrites the file to
        // the new header alone, dropping the stamps, and keeps the old name in previousModel.
        index.setModel("m1")
        assertEquals("#model m1\n/a,1,2", file.readText())
        index.setModel("m2")
        assertEquals("m1", index.previousModel)
        assertEquals("#model m2\n", file.readText())
    }
}
