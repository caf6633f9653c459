/*
 * Works out which media-read permissions the app holds on the running Android version and turns
 * the resulting grant level into a sentence for the user. It also lists the permissions to request
 * and derives a short fingerprint for the installed model and its tuning. lastKey and cachedDigest
 * are state shared between fingerprint calls, which are synchronized so that the key and its
 * digest are updated together.
 */
package app.findings.outbox

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object MediaAccessHelper {

    /**
     * The key whose digest is held in cachedDigest; it stays empty until the first fingerprint is
     * computed.
     */
    @JvmField
    var lastKey = ""

    /**
     * Sixteen hex characters once computed; the cache check also requires this to be non-empty.
     */
    @JvmField
    var cachedDigest = ""

    /**
     * The selection is not consulted, so the result depends only on the permissions granted at
     * call time.
     */
    @JvmStatic
    internal fun resolveAccess(context: Context, @Suppress("UNUSED_PARAMETER") selection: SelectedMediaRecord): Grants =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, images and videos are granted separately.
            val photos = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) ==
                PackageManager.PERMISSION_GRANTED
            val video = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) ==
                PackageManager.PERMISSION_GRANTED
            when {
                // A grant for either kind gives FULL with flags for each kind: images granted and
                // videos denied gives Grants(FULL, true, false).
                photos || video -> Grants(GrantLevel.FULL, photos, video)
                // Only on API 34 and later, when neither kind is granted, does a user-selected
                // grant give SELECTED, with both kinds marked readable.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                    ) == PackageManager.PERMISSION_GRANTED -> Grants(GrantLevel.SELECTED, true, true)
                else -> Grants(GrantLevel.NONE, false, false)
            }
        } else {
            // Before API 33, one storage permission covers both kinds, so both flags mirror it.
            val legacy = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            ) == PackageManager.PERMISSION_GRANTED
            Grants(if (legacy) GrantLevel.FULL else GrantLevel.NONE, legacy, legacy)
        }

    /**
     * selectedCount appears only in the SELECTED text.
     */
    @JvmStatic
    internal fun describeAccess(level: GrantLevel, selectedCount: Int): String =
        when (level) {
            // With the scope fixed at FULL_LIBRARY, this branch and the SELECTED one always pick
            // their FULL_LIBRARY wording.
            GrantLevel.NONE -> when (LibraryScope.FULL_LIBRARY) {
                LibraryScope.FULL_LIBRARY ->
                    "Nothing has been chosen yet, so no picture on this phone is being checked."
                LibraryScope.SELECTED_ONLY ->
                    "This phone has not let BrinoVel see any pictures, so none are being checked."
            }
            GrantLevel.FULL ->
                "BrinoVel can check the pictures and videos in this phone's library."
            GrantLevel.SELECTED -> when (LibraryScope.FULL_LIBRARY) {
                LibraryScope.FULL_LIBRARY ->
                    "Only the $selectedCount picture(s) or video(s) chosen by hand are checked. " +
                        "The rest of the library is not, and anything added later will not be " +
                        "until it is chosen too."
                LibraryScope.SELECTED_ONLY ->
                    "Only the pictures chosen in Android's own dialog are checked. The rest of " +
                        "the library is not, and anything added later will not be until it is " +
                        "chosen too."
            }
            GrantLevel.UNREADABLE ->
                "BrinoVel could not read what has been chosen on this phone, so it is " +
                    "not checking anything until it can. Nothing has been given up, and " +
                    "choosing again will fix it."
        }

    /**
     * With the scope at FULL_LIBRARY, this returns an empty array on every API level.
     */
    @JvmStatic
    internal fun requiredPermissions(): Array<String> =
        when (LibraryScope.FULL_LIBRARY) {
            LibraryScope.FULL_LIBRARY -> emptyArray()
            LibraryScope.SELECTED_ONLY -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
            } else {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

    /**
 * Identifies the model a finding's confidence belongs to: the installed
 * release plus the tuning applied to it. Returns "no-model" when there is no
 * model card or no installed release.
 */
    @Synchronized
    @Throws(NoSuchAlgorithmException::class)
    internal fun fingerprint(directory: File, model: ModelCard?): String {
        // A null model card and a missing installed release both give the same "no-model" result.
        if (model == null) {
            return "no-model"
        }
        val installed = ModelStore(directory).loadInstalled() ?: return "no-model"
        // Labels 224, 0.8, "x" and ["a","b"] give tuning "224|0.8|x|a,b", so a change to any field
        // or to the label order gives a new key.
        val tuning = "${model.inputSize}|${model.threshold}|${model.flaggedLabel}|${model.labels.joinToString(",")}"
        val key = "${installed.id}|$tuning"
        // The digest is cached for the last (release, tuning) key.
        if (key == lastKey && cachedDigest.isNotEmpty()) {
            return cachedDigest
        }
        lastKey = key
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        // SHA-256 gives 32 bytes, which is 64 hex characters; keeping 16 of them leaves the first
        // 8 bytes, each written as two lowercase hex digits.
        cachedDigest = digest.joinToString("") { "%02x".format(it) }.take(16)
        return cachedDigest
    }
}
