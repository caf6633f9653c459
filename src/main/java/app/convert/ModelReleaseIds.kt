package app.convert

import app.findings.outbox.ModelRelease
import app.findings.outbox.RuntimeType
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Helpers for safety-model releases: SHA-256 hex digests, content-derived
 * release ids, the release `manifest.json` and the weights file name.
 */
object ModelReleaseIds {

    /** Lowercase-hex SHA-256 of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * `sha256(name|version|weightsSha256|cardSha256)` truncated to 24 hex chars,
     * so a release id names the exact identity, weights, and card it was built from.
     */
    fun releaseId(name: String, version: String, weightsSha256: String, cardSha256: String): String =
        sha256Hex("$name|$version|$weightsSha256|$cardSha256".toByteArray(Charsets.UTF_8)).take(24)

    /** The `manifest.json` written into the release directory. */
    fun manifestJson(
        releaseId: String,
        manifest: ModelRelease,
        weightsSha256: String,
        cardSha256: String,
    ): String =
        JSONObject()
            .put("release_id", releaseId)
            .put("name", manifest.name)
            .put("version", manifest.version)
            .put("runtime", manifest.runtime.name.lowercase())
            .put("weights_sha256", weightsSha256)
            .put("card_sha256", cardSha256)
            .toString()

    /** The single weights file name for [runtime]. */
    fun modelFileName(runtime: RuntimeType): String = when (runtime) {
        // The installer writes the weights under this name. The when has no else, so adding a
        // RuntimeType value requires a file name here before it compiles.
        RuntimeType.TFLITE -> "image-safety.tflite"
        RuntimeType.ONNX -> "image-safety.onnx"
    }

}
