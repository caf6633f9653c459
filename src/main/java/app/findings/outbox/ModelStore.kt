package app.findings.outbox

import android.util.Log
import app.convert.CardJsonParser
import app.convert.ModelReleaseIds
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.HashSet
import org.json.JSONObject

/**
 * Keeps model releases under [root], each in its own directory under
 * "releases", with a pointer file naming the current one.
 *
 * Nothing in a release directory is acted upon until its card,
 * manifest and weights have been checked against each other and
 * against the selected release id. A model that does not verify is
 * refused.
 *
 * The check pins a release identifier, derived from the model's
 * name, version, weights hash and card hash, rather than trusting
 * any particular manifest on its own.
 */
class ModelStore(val root: File) {

    /**
     * Returns the installed model, or null when there is none, when
     * the one on disk does not check out, or when it is not the one
     * selected.
     */
    fun loadInstalled(): InstalledRelease? {
        // The pointer only chooses which directory to look in; everything below checks the
        // contents against this id before anything is returned.
        val releaseId = currentReleaseId() ?: return null
        val releaseDir = File(File(root, "releases"), releaseId)
        if (!releaseDir.isDirectory) {
            Log.w("BrinoVelMedia", "the installed model's directory is missing")
            return null
        }
        return try {
            val manifest = JSONObject(File(releaseDir, "manifest.json").readText())
            val cardText = File(releaseDir, "image-safety.card.json").readText()
            val card = CardJsonParser.parseCard(cardText)
            val weights = File(releaseDir, ModelReleaseIds.modelFileName(card.runtime))
            // The card and manifest are compared first; the weights, the costly part to hash, are
            // read only if those agree.
            if (!manifestMatches(manifest, cardText, card, releaseId) ||
                !weightsMatch(manifest, weights)) {
                return null
            }
            InstalledRelease(
                releaseId,
                releaseDir,
                card,
                weights,
                manifest.optString("weights_sha256")
            )
        } catch (e: Exception) {
            Log.w("BrinoVelMedia", "the installed model could not be read", e)
            null
        }
    }

    /**
     * Moves a staging directory into place as the release [releaseId]
     * and points "current-model" at it. An intact release already in
     * place is kept and the staging copy dropped; a damaged one is set
     * aside and replaced.
     */
    fun install(stagingDir: File, releaseId: String): Boolean {
        val releasesDir = File(root, "releases")
        val target = File(releasesDir, releaseId)
        return try {
            releasesDir.mkdirs()
            if (target.exists()) {
                if (!isIntactRelease(target, releaseId)) {
                    Log.w("BrinoVelMedia", "an installed model was damaged; replacing it")
                    // The nanoTime suffix keeps the set-aside name distinct from the release name;
                    // tidy later removes it as a non-current entry.
                    val quarantine = File(releasesDir, "$releaseId.damaged-${System.nanoTime()}")
                    if (!target.renameTo(quarantine)) {
                        Log.w("BrinoVelMedia", "a damaged model directory could not be set aside")
                        return false
                    }
                    if (!stagingDir.renameTo(target)) {
                        // Puts the damaged copy back so the release name is not left empty; the
                        // pointer is not touched on this path.
                        quarantine.renameTo(target)
                        return false
                    }
                    // The damaged copy is deleted only once the new one is in place.
                    quarantine.deleteRecursively()
                } else {
                    // The copy already in place was verified against this release id, so the
                    // staging copy is redundant.
                    stagingDir.deleteRecursively()
                }
            } else {
                if (!stagingDir.renameTo(target)) {
                    Log.w("BrinoVelMedia", "a staged model could not be moved into place")
                    return false
                }
            }
            // The id goes to a separate file first and AtomicFiles.replace puts it over the
            // pointer; the pointer is never written to directly.
            val pointer = File(root, "current-model")
            val tmp = File(root, "current-model.tmp")
            tmp.writeText(releaseId)
            AtomicFiles.replace(tmp, pointer)
            // Cleared on every successful install, even when the existing release was kept, so the
            // next load hashes its weights again.
            synchronized(verifiedWeights) { verifiedWeights.clear() }
            true
        } catch (e: IOException) {
            Log.w("BrinoVelMedia", "a model release could not be committed", e)
            false
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * The release id the pointer names, or null when there is none
     * or when the pointer holds anything but letters, digits, '-' and
     * '_'. It is an identifier used to choose a directory; it is never
     * itself what vouches for the contents.
     */
    fun currentReleaseId(): String? {
        return try {
            val pointer = File(root, "current-model")
            AtomicFiles.recover(pointer)
            if (!pointer.isFile) return null
            val value = pointer.readText().trim()
            // Because '.' and '/' are refused, an id such as "../x" is rejected and the id can
            // only name a direct child of "releases".
            if (value.isEmpty() || !value.all { it.isLetterOrDigit() || it == '-' || it == '_' }) {
                null
            } else {
                value
            }
        } catch (e: Exception) {
            Log.w("BrinoVelMedia", "the installed model pointer could not be read", e)
            null
        }
    }

    /** A fresh staging directory, emptied first; null if unavailable. */
    fun createStagingDir(): File? {
        return try {
            val dir = File(root, "staging-${System.nanoTime()}")
            // Clears anything left under the same name, since mkdirs returns false for a directory
            // that already exists.
            dir.deleteRecursively()
            if (dir.mkdirs()) dir else null
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * Removes staging leftovers and superseded releases, but never
     * the current one.
     */
    fun tidy() {
        try {
            AtomicFiles.recover(File(root, "current-model"))
            val current = currentReleaseId()
            root.listFiles()?.forEach { entry ->
                if (entry.isDirectory && entry.name.startsWith("staging-")) {
                    entry.deleteRecursively()
                }
            }
            File(root, "releases").listFiles()?.forEach { entry ->
                if (entry.isDirectory && entry.name != current) {
                    entry.deleteRecursively()
                }
            }
        } catch (e: SecurityException) {
            Log.w("BrinoVelMedia", "the model directory could not be tidied")
        }
    }

    companion object {
        /** Weights files already hashed, keyed by path, hash, length and modification time. */
        @JvmField
        val verifiedWeights = HashSet<String>()

        fun manifestMatches(
            manifest: JSONObject,
            cardText: String,
            card: ModelCard,
            releaseId: String
        ): Boolean {
            // The card hash is taken over the text as read, re-encoded as UTF-8.
            val cardBytes = cardText.toByteArray(Charsets.UTF_8)
            val cardSha = ModelReleaseIds.sha256Hex(cardBytes)
            if (cardSha != manifest.optString("card_sha256")) {
                Log.w("BrinoVelMedia", "the installed model's card is not the one its manifest describes")
                return false
            }
            if (manifest.optString("name") != card.name ||
                manifest.optString("version") != card.version ||
                !manifest.optString("runtime").equals(card.runtime.name, ignoreCase = true)) {
                Log.w("BrinoVelMedia", "the installed model's manifest and card describe different models")
                return false
            }
            // The id is rebuilt from the card and the manifest's weights hash, so a manifest
            // cannot vouch for itself by naming the expected release_id alone.
            val expectedId = ModelReleaseIds.releaseId(
                card.name,
                card.version,
                manifest.optString("weights_sha256"),
                cardSha
            )
            if (manifest.optString("release_id") != releaseId ||
                expectedId != releaseId) {
                Log.w("BrinoVelMedia", "the installed model's identity does not match the one selected")
                return false
            }
            return true
        }

        fun isIntactRelease(dir: File, releaseId: String): Boolean {
            return try {
                val manifest = JSONObject(File(dir, "manifest.json").readText())
                val text = File(dir, "image-safety.card.json").readText()
                val card = CardJsonParser.parseCard(text)
                manifestMatches(manifest, text, card, releaseId) &&
                weightsMatch(manifest, File(dir, ModelReleaseIds.modelFileName(card.runtime)))
            } catch (e: Exception) {
                false
            }
        }

        fun weightsMatch(manifest: JSONObject, file: File): Boolean {
            if (!file.isFile) {
                Log.w("BrinoVelMedia", "the installed model's weights are missing")
                return false
            }
            val expected = manifest.optString("weights_sha256")
            // A SHA-256 hex digest is 64 characters; a missing key reads as "" and fails here.
            if (expected.length != 64) return false
            // An unchanged file whose hash was already checked is not hashed again.
            val key = "${file.absolutePath}|$expected|${file.length()}|${file.lastModified()}"
            synchronized(verifiedWeights) {
                // Hashing happens outside the lock, so two callers may hash the same file at once;
                // both then add the same key.
                if (key in verifiedWeights) return true
            }
            val actual = try {
                val digest = MessageDigest.getInstance("SHA-256")
                FileInputStream(file).use { stream ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read <= 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // Lowercase hex, two digits per byte, compared case-sensitively, so an uppercase
                // hash in the manifest never matches.
                digest.digest().joinToString("") { "%02x".format(it) }
            } catch (e: IOException) {
                null
            } ?: return false
            if (actual != expected) {
                Log.w("BrinoVelMedia", "the installed model's weights are not the ones its manifest describes")
                return false
            }
            // Only a successful match is remembered; a mismatch or read failure is checked again
            // next time.
            synchronized(verifiedWeights) { verifiedWeights.add(key) }
            return true
        }
    }
}
