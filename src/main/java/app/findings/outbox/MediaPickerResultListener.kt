package app.findings.outbox

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.facebook.react.bridge.BaseActivityEventListener
import com.brinovel.media.MediaSafetyModule

internal class MediaPickerResultListener(
    private val module: MediaSafetyModule,
) : BaseActivityEventListener() {

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results carrying the pick's request code are handled here.
        if (requestCode != MediaSafetyModule.PICK_REQUEST) {
            return
        }
        // Clearing the pending promise before resolving means a repeated result cannot resolve it
        // twice.
        val promise = module.pendingPicker ?: return
        module.pendingPicker = null
        // A cancelled picker resolves with the current access state, not an error.
        if (resultCode != Activity.RESULT_OK) {
            promise.resolve(module.accessState())
            return
        }
        val uris = buildList {
            // Multi-select results arrive in clipData; a single pick arrives in data.
            val clip = data?.clipData
            if (clip != null) {
                for (i in 0 until clip.itemCount) {
                    clip.getItemAt(i).uri?.let { add(it) }
                }
            } else {
                data?.data?.let { add(it) }
            }
        }
        if (uris.isEmpty()) {
            promise.resolve(module.accessState())
            return
        }
        val selection = module.selection
        val now = System.currentTimeMillis()
        val previous = selection.readSelection()
        // An item is dropped when its type cannot be read or is neither image nor video.
        val items = uris.mapNotNull { uri: Uri ->
            val mime = try {
                selection.contentResolver.getType(uri)
            } catch (_: SecurityException) {
                null
            }
            val kind = when {
                mime?.startsWith("image/") == true -> "photo"
                mime?.startsWith("video/") == true -> "video"
                else -> null
            } ?: return@mapNotNull null
            val retained = try {
                selection.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
                true
            } catch (_: SecurityException) {
                // Some providers do not grant durable access; the item is
                // kept but marked as not retained.
                Log.i("BrinoVelMedia", "a chosen item could not be retained across restarts")
                false
            }
            SelectedItem(uri.toString(), kind, retained)
        }
        val updated = SelectedMediaRecord(
            items = items.takeLast(200),
            chosenAtMillis = now,
        )
        // Store the new selection first; old grants are released only once it is stored.
        val persisted = selection.writeSelection(updated)
        if (!persisted) {
            // The previous selection stays; release only the grants taken for
            // items it does not hold.
            selection.releaseGrants(items.filter { item -> item.uri !in previous.items.map { it.uri }.toSet() })
            Log.w("BrinoVelMedia", "the new selection could not be stored; keeping the previous one")
            module.seen.clear()
            module.walked.clear()
            promise.resolve(module.accessState())
            return
        }
        val keep = updated.items.map { it.uri }.toSet()
        // With a known previous selection, only grants for items it had, or that this pick took, and
        // the new one lacks are released.
        if (previous.known) {
            selection.releaseGrants((previous.items + items).filter { it.uri !in keep })
        } else {
            // Without a known previous selection, release every grant not in the new set.
            selection.releaseUnusedGrants(keep)
        }
        // Cached walks and verdicts belong to the previous selection.
        module.seen.clear()
        module.walked.clear()
        promise.resolve(module.accessState())
    }
}
