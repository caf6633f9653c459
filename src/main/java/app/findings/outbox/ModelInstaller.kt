package app.findings.outbox

import android.util.Log
import app.convert.CardJsonParser
import app.convert.ImportState
import app.convert.ModelReleaseIds
import app.diagnostics.DiagnosticsStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

/**
 * Gets a model in place.
 *
 * The download is named by version and hash. What is made sure of is that the
 * bytes are what this version of BrinoVel expects. It is NOT a check that
 * the expectation came from the model's author.
 */
class ModelInstaller(root: File) {

    /** What this version of the app knows how to check pictures with. */
    val releases: List<ModelRelease> = CANARY_RELEASES

    val store = ModelStore(root)

    /**
     * Puts a downloaded and checked model in place, or removes it when that
     * fails.
     */
    fun commitInstall(staged: DiagnosticsStore): InstallResult {
        val file = staged.file
        val machine = staged.releaseId
        // On failure the staged directory is removed, so a staged model ends up either installed
        // or gone.
        if (!store.install(file, machine)) {
            file.deleteRecursively()
            return InstallFailure("The model could not be put in place, so nothing was changed.")
        }
        val card = staged.card
        // A card whose threshold was not measured still installs, but is reported as
        // UnverifiedInstall rather than ScanJob.
        return if (card.measured) ScanJob(
            model = card.name,
            version = card.version,
        ) else UnverifiedInstall(
            model = card.name,
            version = card.version,
        )
    }

    /**
     * Downloads, checks and stages [expectedRelease].
     */
    fun install(
        expectedRelease: String,
        cancelled: SurfaceStopAction,
        progress: ConfiguredCallback,
    ): ImportState {
        // WHICH model is being asked for, settled first and from our own
        // list. Nothing downloads under a name we do not recognise.
        val picked = releases.firstOrNull { it.name == expectedRelease }
            ?: return RefusedState(
                message = "This version of BrinoVel does not know a picture-checking model called \"" +
                    expectedRelease +
                    "\", so nothing was installed.",
            )
        val kind = picked.runtime
        val version = picked.version
        // The card is parsed and checked before anything is downloaded, so a card that will not
        // parse or does not match never costs a download.
        val card = try {
            CardJsonParser.parseCard(picked.card)
        } catch (e: Exception) {
            Log.w(
                "BrinoVelMedia",
                "a compiled-in release carries a card that will not parse",
                e,
            )
            return RefusedState(
                message =
                    "The description that came with this model could not be read, so nothing was installed.",
            )
        }
        // Name, version and runtime must all agree with the release entry that was picked.
        if (
            card.name != expectedRelease ||
            card.version != version ||
            card.runtime != kind
        ) {
            return RefusedState(
                message =
                    "The description that came with this model does not match the model, so nothing was installed.",
            )
        }
        val temp = store.createStagingDir()
            ?: return RefusedState(
                message = "There was nowhere to put the model on this phone, so nothing was installed.",
            )
        return try {
            val modelCopyName = ModelReleaseIds.modelFileName(kind)
            val modelCopy = File(temp, modelCopyName)
            val sha256 = downloadModel(
                url = picked.url,
                into = modelCopy,
                cancelled = cancelled,
                progress = progress,
            )
            if (sha256 == null) {
                temp.deleteRecursively()
                // cancelled is asked again here to tell a stop apart from a failure. Both remove
                // the staging directory.
                val why = if (cancelled.invoke())
                    "The download was stopped, so nothing was changed."
                else
                    "The model could not be downloaded, so nothing was changed. The one already on this phone, if any, is untouched."
                return RefusedState(message = why)
            }
            // The comparison ignores case. copyAndHash produces lowercase hex.
            if (!sha256.equals(picked.sha256, ignoreCase = true)) {
                // Wrong bytes never remain downloaded.
                temp.deleteRecursively()
                return RefusedState(
                    message = "What was downloaded is not the model this version of BrinoVel expects, so nothing was installed.",
                )
            }
            File(temp, "image-safety.card.json").writeText(picked.card)
            // The card's own hash goes into the release id, so changing only the card text still
            // gives a different id.
            val cardSha256 =
                ModelReleaseIds.sha256Hex(picked.card.toByteArray(Charsets.UTF_8))
            // The identity written down is a CONTENT identity, not a machine
            // one.
            val version2 =
                ModelReleaseIds.releaseId(expectedRelease, version, sha256, cardSha256)
            File(temp, "manifest.json").writeText(
                ModelReleaseIds.manifestJson(
                    version2,
                    picked,
                    sha256, cardSha256,
                ),
            )
            val diagnostics = DiagnosticsStore(
                file = temp,
                releaseId = version2,
                card = card,
            )
            ReadyState(diagnostics)
        } catch (e: IOException) {
            temp.deleteRecursively()
            RefusedState(
                message = "The model could not be stored on this phone, so nothing was changed.",
            )
        } catch (e: SecurityException) {
            temp.deleteRecursively()
            RefusedState(
                message = "This phone would not let BrinoVel store the model, so nothing was changed.",
            )
        }
    }

    companion object {
        /**
         * The models this version of the app knows how to check pictures
         * with.
         */
        val CANARY_RELEASES: List<ModelRelease> = listOf(
            ModelRelease(
                name = "model-author/vit-base-nsfw-detector",
                version = "8587de998f441aac03fdd57a85d2e4cb808c7d64",
                url = "https://huggingface.co/model-author/vit-base-nsfw-detector/resolve/8587de998f441aac03fdd57a85d2e4cb808c7d64/onnx/model_int8.onnx",
                sha256 = "d25aa73fe1eec78459e35ff911e2af98f652ee919b48d9c54316c86d5ff435fa",
                runtime = RuntimeType.ONNX,
                card = """{
  "name": "model-author/vit-base-nsfw-detector",
  "version": "8587de998f441aac03fdd57a85d2e4cb808c7d64",
  "threshold": 0.5,
  "input_size": 384,
  "labels": ["sfw", "nsfw"],
  "flagged_label": "nsfw",
  "layout": "nchw",
  "pixel_range": "signed",
  "output_transform": "softmax",
  "runtime": "onnx",
  "licence": "Apache-2.0 (weights)",
  "measured_by_this_project": false,
  "measurement_note": "The threshold is this model's own decision boundary for a two-class softmax. BrinoVel has not measured it on a held-out set, so the app refuses to score any picture with it. See tools/evaluate-image-model.py."
}""",
            ),
        )

        /** How many requests a model download may make, redirects included. */
        private const val MODEL_REDIRECT_LIMIT_BOUND: Int = 6

        /** The most bytes a model download may declare or deliver. */
        private const val DOWNLOAD_BOUND: Long = 512L * 1024 * 1024

        // Size of each read from the download.
        private const val DEFAULT_BUFFER_SIZE: Int = 65536

        /**
         * Downloads [url] into [into], following https redirects by hand.
         * Returns the SHA-256 of what was written, or null when the download
         * could not be brought to the end.
         */
        fun downloadModel(
            url: String,
            into: File,
            cancelled: SurfaceStopAction,
            progress: ConfiguredCallback,
        ): String? {
            // A malformed address returns null before any connection is made.
            var url = try {
                URL(url)
            } catch (e: Exception) {
                return null
            }
            // Six attempts allow the first request plus at most five redirects, which is what the
            // log below reports.
            repeat(MODEL_REDIRECT_LIMIT_BOUND) {
                // Only https is followed.
                if (!url.protocol.equals("https", ignoreCase = true)) {
                    Log.w("BrinoVelMedia", "refusing a model download over ${url.protocol}")
                    return null
                }
                val connection = try {
                    (url.openConnection() as HttpsURLConnection).apply {
                        // 30 seconds to connect, 60 seconds for each read.
                        connectTimeout = 30_000
                        readTimeout = 60_000
                        // Followed by hand, only along hops that are still
                        // https.
                        instanceFollowRedirects = false
                        requestMethod = "GET"
                    }
                } catch (e: IOException) {
                    Log.w("BrinoVelMedia", "the model could not be downloaded", e)
                    return null
                } catch (e: Exception) {
                    Log.w("BrinoVelMedia", "the model download failed", e)
                    return null
                }
                try {
                    val code = connection.responseCode
                    if (code in 300..399) {
                        // A missing or blank Location gives null rather than a retry of the same
                        // address.
                        val location = connection.getHeaderField("Location")
                            ?.takeIf { !it.isBlank() }
                            ?: run {
                                Log.w(
                                    "BrinoVelMedia",
                                    "a model download redirected to nowhere",
                                )
                                return null
                            }
                        // Relative to the hop that sent it.
                        url = URL(url, location)
                        // This moves on to the next attempt with the new address. A malformed
                        // Location throws MalformedURLException, an IOException, so it ends in
                        // null.
                        return@repeat
                    }
                    if (code != HttpsURLConnection.HTTP_OK) {
                        Log.w("BrinoVelMedia", "the model download answered $code")
                        return null
                    }
                    return copyAndHash(
                        connection = connection,
                        into = into,
                        cancelled = cancelled,
                        progress = progress,
                    )
                } catch (e: IOException) {
                    Log.w("BrinoVelMedia", "the model could not be downloaded", e)
                    return null
                } catch (e: Exception) {
                    Log.w("BrinoVelMedia", "the model download failed", e)
                    return null
                } finally {
                    // Each hop's connection is closed, including the one whose body was copied.
                    connection.disconnect()
                }
            }
            Log.w(
                "BrinoVelMedia",
                "the model download redirected more than 5 times",
            )
            return null
        }

        /**
         * Copies the response body into [into] while hashing it. Returns the
         * hex SHA-256, or null when cancelled or over [DOWNLOAD_BOUND].
         */
        fun copyAndHash(
            connection: HttpsURLConnection,
            into: File,
            cancelled: SurfaceStopAction,
            progress: ConfiguredCallback,
        ): String? {
            // contentLengthLong is -1 when the length is unknown. Zero and unknown both leave
            // total null, and progress is then reported as null.
            val declared = connection.contentLengthLong
            val total = declared.takeIf { it > 0 }
            // A declared length above 512 MiB is refused before any byte is read.
            if (total != null && total > DOWNLOAD_BOUND) {
                // The bound is checked as it copies too: a server may decline to
                // say how long it is going to be.
                Log.w(
                    "BrinoVelMedia",
                    "the model download declared more than $DOWNLOAD_BOUND bytes",
                )
                return null
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var done = 0L
            connection.inputStream.use { input ->
                FileOutputStream(into).use { output ->
                    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        // Cancellation is checked before every read of up to 64 KiB. The partly
                        // written file is left for the caller to delete.
                        if (cancelled.invoke()) return null
                        val read = input.read(chunk)
                        if (read <= 0) break
                        done += read
                        // The bound is tested before the chunk is written, so at most 512 MiB ever
                        // reaches the file or the digest.
                        if (done > DOWNLOAD_BOUND) {
                            Log.w(
                                "BrinoVelMedia",
                                "the model download exceeded $DOWNLOAD_BOUND bytes",
                            )
                            return null
                        }
                        digest.update(chunk, 0, read)
                        output.write(chunk, 0, read)
                        // For example, 128 MiB done of 512 MiB declared reports 0.25. The value is
                        // capped at 1 when the server sends more than it declared.
                        progress.invoke(
                            total?.let { (done.toFloat() / it).coerceAtMost(1.0f) },
                        )
                    }
                }
            }
            // The 32 digest bytes become 64 lowercase hex characters. Negative bytes format as two
            // digits, not as a sign-extended value.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
