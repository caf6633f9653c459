package app.findings.outbox

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import app.convert.MediaListParser
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale

/**
 * The app's private record of the user's current selection, plus release of
 * the read grants its items hold.
 */
internal class SelectedMediaStore(private val context: Context, private val selectionFile: File) {
    val contentResolver: ContentResolver get() = context.contentResolver

    /**
     * Releases every read grant and removes the stored selection and its `.bak`
     * sibling. True only if the grants were released and both files are gone.
     */
    fun clearSelection(): Boolean {
        val current = readSelection()
        // An empty keep set releases every persisted read grant the app holds. With &&, the items'
        // own grants are released only if listing the held grants succeeded.
        val released = releaseUnusedGrants(emptySet()) && releaseGrants(current.items)
        val removed = try {
            !selectionFile.exists() || selectionFile.delete()
        } catch (_: SecurityException) {
            false
        }
        // The backup is removed even when the main file could not be.
        val backup = File(selectionFile.parentFile, selectionFile.name + ".bak")
        val backupRemoved = try {
            (!backup.exists() || backup.delete()) && removed
        } catch (_: SecurityException) {
            false
        }
        if (!backupRemoved) Log.w(TAG, "the stored selection could not be removed")
        return backupRemoved && released
    }

    /**
     * The stored selection; [SelectedMediaRecord.KNOWN_EMPTY] if none was stored,
     * [SelectedMediaRecord.UNKNOWN_SELECTION] if it cannot be read.
     */
    fun readSelection(): SelectedMediaRecord = try {
        // Runs first, so a leftover from an interrupted atomic write is settled before the file is
        // examined.
        val recovery = AtomicFiles.recover(selectionFile)
        val isFile = selectionFile.isFile
        val exists = selectionFile.exists()
        // Anything present that cannot be read is UNAVAILABLE: it is not proven
        // absent, so it is never taken to mean that nothing was chosen.
        when (
            when {
                // A previous atomic write could not be recovered.
                recovery == RecoveryResult.UNRECOVERED -> SelectionState.UNAVAILABLE
                // Checked before exists, so a directory at this path counts as present but not a
                // file.
                isFile -> SelectionState.PARSE
                // Present but not a file.
                exists -> SelectionState.UNAVAILABLE
                else -> SelectionState.NOTHING_CHOSEN
            }
        ) {
            SelectionState.PARSE -> MediaListParser.parseMediaList(selectionFile.readText())
            // No record at all: nothing was chosen.
            SelectionState.NOTHING_CHOSEN -> SelectedMediaRecord.KNOWN_EMPTY
            SelectionState.UNAVAILABLE -> SelectedMediaRecord.UNKNOWN_SELECTION
        }
    } catch (_: IOException) {
        SelectedMediaRecord.UNKNOWN_SELECTION
    } catch (_: SecurityException) {
        SelectedMediaRecord.UNKNOWN_SELECTION
    }

    /**
     * Replaces the stored selection. Written to a sibling `.tmp` file first, so an
     * interrupted write leaves the last good file in place.
     */
    fun writeSelection(record: SelectedMediaRecord): Boolean {
        val tmp = File(selectionFile.parentFile, selectionFile.name + ".tmp")
        return try {
            // The mkdirs result is not checked; a missing directory makes writeText throw an
            // IOException instead.
            selectionFile.parentFile?.mkdirs()
            tmp.writeText(record.toJson())
            AtomicFiles.replace(tmp, selectionFile)
            true
        } catch (_: IOException) {
            // The partial .tmp file is removed; the last committed file is untouched.
            tmp.delete()
            false
        } catch (_: SecurityException) {
            tmp.delete()
            false
        }
    }

    /** Releases every persisted read grant whose URI is not in [keep]; false if any could not be released. */
    fun releaseUnusedGrants(keep: Set<String>): Boolean {
        val held = try {
            contentResolver.persistedUriPermissions
        } catch (_: RuntimeException) {
            // The grants could not be listed, so none are known to be released.
            return false
        }
        // map runs before all, so every grant is tried even after one fails.
        return held
            .filter { it.isReadPermission && it.uri.toString() !in keep }
            .map { releaseUri(it.uri) }
            .all { it }
    }

    /** Releases the grants of the persisted [items]; false if any could not be released. */
    fun releaseGrants(items: List<SelectedItem>): Boolean =
        items.filter { it.persisted }.map { releaseUri(Uri.parse(it.uri)) }.all { it }

    /**
     * Drops stored items that are deleted or no longer permitted, releases their
     * grants and reports the deleted ones to [onPruned]. Grants are released only
     * once [writeSelection] has committed the pruned record, so a failed write
     * leaves the original selection in place.
     */
    fun pruneDeletedItems(onPruned: (List<SelectedItem>) -> Unit): SelectedMediaRecord {
        val current = readSelection()
        // Only a known selection with items has anything to prune.
        if (!current.known || current.items.isEmpty()) return current
        // Classify each item once: the verdict decides both whether anything is
        // dropped and which grants are released, so the two steps below cannot
        // disagree about which items are gone.
        val access = current.items.associateWith(::accessOf)
        val gone = current.items.filter { access[it] in GONE }
        if (gone.isEmpty()) return current
        // Dropping by URI also removes any other stored item with the same URI.
        val goneUris = gone.mapTo(HashSet()) { it.uri }
        val pruned = SelectedMediaRecord(
            items = current.items.filterNot { it.uri in goneUris },
            chosenAtMillis = current.chosenAtMillis,
            known = current.known,
        )
        // On a failed write nothing is released or reported, and the unchanged selection is
        // returned.
        if (!writeSelection(pruned)) return current
        // The result does not change what is returned; the pruned record is already committed.
        releaseGrants(gone)
        // Only items confirmed deleted are reported; items no longer permitted
        // are dropped without being reported.
        val deleted = current.items.filter { access[it] == ItemAccess.DELETED }
        if (deleted.isNotEmpty()) onPruned(deleted)
        return pruned
    }

    private fun releaseUri(uri: Uri): Boolean = try {
        contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        true
    } catch (_: SecurityException) {
        // Not held.
        true
    } catch (_: IllegalArgumentException) {
        // Treated like a grant that is not held.
        true
    } catch (_: RuntimeException) {
        Log.w(TAG, "a chosen item's grant could not be released")
        false
    }

    /**
     * Classifies one stored item. A permission denial is reported as NOT_PERMITTED,
     * never as DELETED; deletion is concluded only from an empty MediaStore query
     * made with full media access.
     */
    private fun accessOf(item: SelectedItem): ItemAccess {
        val uri = Uri.parse(item.uri)
        try {
            // A null stream falls through to the content query, like FileNotFoundException.
            contentResolver.openInputStream(uri)?.let {
                it.close()
                return ItemAccess.READABLE
            }
        } catch (_: SecurityException) {
            return ItemAccess.NOT_PERMITTED
        } catch (_: FileNotFoundException) {
            // Not proof of deletion on its own: confirmed by a content query below,
            // as is a null stream.
        } catch (_: IOException) {
            // A transient read failure never drops the item.
            Log.i(TAG, "a chosen item could not be read this time; it is being kept")
            return ItemAccess.UNKNOWN
        }
        // Only full media access for this item's kind may read an empty query as
        // a deletion.
        val access = MediaAccessHelper.resolveAccess(context, SelectedMediaRecord.KNOWN_EMPTY)
        val grantsKind = if (item.kind == "video") access.videos else access.photos
        val accessLevel = when {
            // Full access counts only if it covers this item's kind; a video needs videos,
            // anything else photos.
            access.access == GrantLevel.FULL && grantsKind -> MediaAccessLevel.FULL
            access.access == GrantLevel.SELECTED -> MediaAccessLevel.PARTIAL
            else -> MediaAccessLevel.NONE
        }
        // Only a MediaStore URI on a known volume is queried; anything else stays
        // UNKNOWN and the item is kept.
        val volume = uri.pathSegments.firstOrNull()?.lowercase(Locale.ROOT)
        val volumeKnown = volume != null && volumeAvailable(volume)
        if (uri.scheme != ContentResolver.SCHEME_CONTENT ||
            uri.authority != MediaStore.AUTHORITY ||
            accessLevel != MediaAccessLevel.FULL ||
            !volumeKnown
        ) return ItemAccess.UNKNOWN
        return queryAccess(uri)
    }

    /**
     * internal is always accepted. From Q, the name must match a current external volume. Before
     * Q, only external while storage is mounted.
     */
    private fun volumeAvailable(volume: String): Boolean = when {
        volume == "internal" -> true
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
            try {
                MediaStore.getExternalVolumeNames(context)
                    .any { it.equals(volume, ignoreCase = true) }
            } catch (_: RuntimeException) {
                false
            }
        else -> volume == "external" &&
            Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    private fun queryAccess(uri: Uri): ItemAccess = try {
        // Only _ID is read. No rows means DELETED; a row means the item exists, so it stays
        // UNKNOWN.
        contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null)
            ?.use { cursor -> if (cursor.count == 0) ItemAccess.DELETED else ItemAccess.UNKNOWN }
            ?: ItemAccess.UNKNOWN
    } catch (_: SecurityException) {
        // A denial here is a permission verdict, never a deletion.
        ItemAccess.NOT_PERMITTED
    } catch (_: Exception) {
        // A malformed URI or an unavailable provider is neither a permission denial
        // nor a confirmed deletion, so the item is kept.
        ItemAccess.UNKNOWN
    }

    private companion object {
        const val TAG = "ExampleMedia"

        /** Verdicts that drop an item from the stored selection. */
        val GONE = setOf(ItemAccess.DELETED, ItemAccess.NOT_PERMITTED)
    }
}
