/*
 * Copies the image-safety model bundled in the app's assets into a ModelStore, unless that exact
 * release or a measured model is already installed. The asset manifest is parsed first, then the
 * weights are streamed into a fresh staging directory with copyAndHash. The copy is kept only if
 * its byte count and SHA-256 match the manifest. The card and a release manifest.json are then
 * written beside it and committed with store.install. Each failure records a finding in
 * FindingsOutbox; once staging exists, every failure path deletes it.
 */
package app.convert

import app.findings.outbox.FindingsOutbox
import app.findings.outbox.ModelStore
import app.cyvirix.CallbackAdapter
import com.brinovel.media.MediaSafetyModule
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * Installs the bundled image-safety model from the `models/` assets into a
 * [ModelStore]: staged, size- and hash-verified, committed, then reported as
 * activated.
 */
object BundledModelInstaller {

    private const val BUNDLED_ASSET_ROOT = "models/"

    /** Stream the model file to [dest] while computing SHA-256 + byte count. */
    fun copyAndHash(stream: InputStream, dest: File): Pair<String, Long> {
        // Each chunk is hashed and written from the same buffer, so the digest describes exactly
        // the bytes on disk. The caller owns and closes the stream.
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        FileOutputStream(dest).use { out ->
            val buf = ByteArray(65_536)
            while (true) {
                val n = stream.read(buf)
                // read returns -1 at end of stream; a zero is not expected because the buffer is
                // never empty.
                if (n <= 0) break
                digest.update(buf, 0, n)
                out.write(buf, 0, n)
                total += n
            }
        }
        // Each digest byte becomes two lowercase hex digits (0x0f gives "0f"), so the string is
        // always 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) } to total
    }

    /**
     * adapter.module must be a MediaSafetyModule, or the cast throws. Every outcome is reported
     * through FindingsOutbox; the method itself returns nothing.
     */
    fun installBundledModel(root: File, adapter: CallbackAdapter) {
        val module = adapter.module as MediaSafetyModule

        // Failures before the manifest entry is read pass no model id or version, so those fields
        // are recorded as null.
        fun fail(code: String, modelId: String? = null, modelVersion: String? = null) = FindingsOutbox.record(
            "ai_model_load_failure",
            "capability" to "IMAGE_SAFETY",
            "model_id" to modelId,
            "version" to modelVersion,
            "model_source" to "BUNDLED",
            "error_code" to code,
        )

        // Read the bundled manifest.
        val manifestJson = try {
            module.openAsset("${BUNDLED_ASSET_ROOT}bundled-model-manifest.json")
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (_: IOException) { null }
        // A missing asset (null) and a read error both end here.
        if (manifestJson == null) { fail("bundled_manifest_missing"); return }

        // The first models entry whose capability is IMAGE_SAFETY is used, and later ones are
        // ignored. Malformed JSON or no match gives null.
        val entry = try {
            val arr = JSONObject(manifestJson).getJSONArray("models")
            (0 until arr.length())
                .map { arr.getJSONObject(it) }
                .firstOrNull { it.optString("capability") == "IMAGE_SAFETY" }
        } catch (_: Exception) { null }
        if (entry == null) { fail("bundled_manifest_invalid"); return }

        val name: String; val version: String; val sha256: String; val expectedSize: Long; val cardJson: String
        try {
            name = entry.getString("name")
            version = entry.getString("version")
            sha256 = entry.getString("sha256").lowercase()
            expectedSize = entry.getLong("size")
            cardJson = entry.getJSONObject("card").toString()
        } catch (_: JSONException) { fail("bundled_manifest_invalid"); return }

        val card = try {
            CardJsonParser.parseCard(cardJson)
        } catch (_: Exception) { fail("bundled_card_invalid", name, version); return }
        val runtime = card.runtime

        // Same release already installed → no-op.
        val store = ModelStore(root)
        val active = store.loadInstalled()
        // Name, version and weights hash must all match for the install to be skipped; a new card
        // alone does not skip it.
        if (active != null &&
            active.card.name == name &&
            active.card.version == version &&
            active.weightsSha256.equals(sha256, ignoreCase = true)
        ) return
        // An installed measured model is never replaced by the bundled one.
        if (active != null && active.card.measured) return

        // Nothing has been staged before this point, so earlier failures have no directory to
        // remove.
        val staging = store.createStagingDir() ?: run { fail("no_private_storage", name, version); return }
        val weightsOut = File(staging, ModelReleaseIds.modelFileName(runtime))

        try {
            val fileName = entry.getString("file")
            val amStream = try {
                module.openAsset("${BUNDLED_ASSET_ROOT}$fileName")
            } catch (_: IOException) {
                null
            } ?: run { staging.deleteRecursively(); fail("bundled_asset_missing", name, version); return }
            // use closes the asset stream even if copying throws.
            val (hex, got) = amStream.use { copyAndHash(it, weightsOut) }

            // Both checks must pass. A truncated copy fails on size, and a same-size corrupt copy
            // fails on hash. This failure is recorded as a hash failure, not a load failure.
            if (got != expectedSize || !hex.equals(sha256, ignoreCase = true)) {
                staging.deleteRecursively()
                FindingsOutbox.record(
                    "ai_model_hash_failure",
                    "capability" to "IMAGE_SAFETY",
                    "model_id" to name,
                    "version" to version,
                    "model_source" to "BUNDLED",
                    "error_code" to "bundled_hash_mismatch",
                )
                return
            }

            // writeText encodes in UTF-8, the same bytes hashed on the next line, so card_sha256
            // matches the file on disk.
            File(staging, "image-safety.card.json").writeText(cardJson)
            val cardSha256 = ModelReleaseIds.sha256Hex(cardJson.toByteArray(Charsets.UTF_8))
            // The release id changes if any of the four inputs changes, including only the card.
            val releaseId = ModelReleaseIds.releaseId(name, version, hex, cardSha256)

            File(staging, "manifest.json").writeText(
                JSONObject()
                    .put("release_id", releaseId)
                    .put("name", name)
                    .put("version", version)
                    .put("runtime", runtime.name.lowercase())
                    .put("weights_sha256", hex)
                    .put("card_sha256", cardSha256)
                    .toString(),
            )

            // On a false return the staging directory is still present and is removed here.
            if (!store.install(staging, releaseId)) {
                staging.deleteRecursively()
                fail("bundled_commit_failed", name, version)
                return
            }

            FindingsOutbox.record(
                "ai_model_activation",
                "capability" to "IMAGE_SAFETY",
                "model_id" to name,
                "version" to version,
                "model_source" to "BUNDLED",
                "calibrated" to card.measured,
            )
        } catch (_: IOException) {
            // Covers I/O errors from the copy and from either file write.
            staging.deleteRecursively()
            fail("bundled_io_failure", name, version)
        } catch (_: JSONException) {
            // An entry without its file name is an invalid manifest, and its staging is removed too.
            staging.deleteRecursively()
            fail("bundled_manifest_invalid", name, version)
        }
    }
}
