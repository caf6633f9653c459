/*
 * Implements a single Function1 whose caseId, fixed at construction, picks one of many unrelated
 * branches that invoke runs on its one argument. Each branch casts p1 to the type it expects, so a
 * value of another type throws ClassCastException instead of falling through. Branches range from
 * predicates and formatters that return Boolean or String, to side effects such as closing cache
 * files, rejecting promises, logging, sleeping and rewriting a counter store. Any caseId not
 * listed, negatives included, reaches the final branch.
 */
package app.zensanix

import app.core.KeyValuePair
import app.descriptors.DescriptorBuilder
import app.format.KeyValueJoiner
import app.json.FunctionAdapter
import app.json.JsonValue
import app.jsontext.JsonEscaper
import app.logging.LogUtil
import app.mapbuffer.ReadableMapEntry
import app.findings.outbox.MediaPosition
import app.media.scan.DescriptorSupplier
import app.metadata.MetadataWriter
import app.notify.CacheFileEntry
import app.notify.CacheTags
import app.permissions.PermissionInfo
import app.pool.UnknownStateException
import app.review.ReviewItem
import app.review.ReviewStatus
import app.store.CounterStore
import app.store.MetadataKey
import app.strings.StringUtils
import app.text.TextBlock
import com.facebook.react.bridge.Promise
import com.brinovel.petphoto.PetPhotoPickerModule
import com.mrousavy.camera.core.CameraSession_ConfigurationKt
import com.mrousavy.camera.core.types.CameraDeviceFormat
import com.swmansion.gesturehandler.RNSVGHitTester
import android.util.Log
import android.view.View
import java.io.IOException
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock

/**
 * caseId is read on every invoke and never changes, so one instance always acts as the same
 * function.
 */
class CaseDispatchFunction(
    val caseId: Int
) : kotlin.jvm.functions.Function1<Any?, Any?> {

    // Always selects the metadata counting case.
    constructor(writer: MetadataWriter) : this(26)

    override fun invoke(p1: Any?): Any? {
        return when (caseId) {
            0 -> {
                val it = p1 as ReviewItem
                // True only for items still pending review that were not dismissed; a dismissed
                // pending item yields false.
                it.status == ReviewStatus.PENDING_REVIEW && !it.dismissed
            }

            1 -> {
                val it = p1 as ReviewItem
                it.id
            }

            2 -> {
                val it = p1 as Map.Entry<*, *>
                val entry = it.value as CacheFileEntry
                // Expiry is inclusive: an entry whose expiresAt equals the current millisecond
                // counts as expired.
                val isExpired = System.currentTimeMillis() >= entry.expiresAt
                if (isExpired) {
                    try {
                        // The file is closed before true is returned, and a failed close is only
                        // logged, so the entry is still reported expired.
                        entry.file.close()
                    } catch (e: IOException) {
                        LogUtil.log(CacheTags.TAG, "Failed to close expired file", e)
                    }
                }
                isExpired
            }

            3 -> {
                val it = p1 as PermissionInfo
                it.granted
            }

            4 -> {
                val it = p1 as PermissionInfo
                when {
                    // Returns 2 for the two background permissions and 1 for any other permission
                    // string.
                    it.permission != "android.permission.ACCESS_BACKGROUND_LOCATION" &&
                        it.permission != "android.permission.BODY_SENSORS_BACKGROUND" -> 1
                    else -> 2
                }
            }

            5 -> {
                val it = p1 as KeyValuePair<*, *>
                val key = it.first as String
                val raw = it.second
                // Null becomes the text null, and booleans and numbers keep their toString form;
                // any other value becomes text and is either normalized, for the two code keys, or
                // passed to StringUtils.truncate with 120.
                val safeValue = when {
                    raw == null -> "null"
                    raw is Boolean || raw is Number -> raw.toString()
                    else -> {
                        val text = raw.toString()
                        when {
                            // For example, an error_code of "Net-Timeout 5" lowercases to
                            // "net-timeout 5" and stops at the hyphen, giving "net".
                            key == "error_code" -> normalizeCodeValue(text)
                            key == "reason_code" -> normalizeCodeValue(text)
                            else -> StringUtils.truncate(120, text)
                        }
                    }
                }
                KeyValueJoiner.join(key, "=", safeValue)
            }

            // Formats the byte as two lowercase hex digits from its unsigned value, so -1 gives
            // "ff" and 10 gives "0a".
            6 -> String.format("%02x", p1 as Byte)
            7 -> String.format("%02x", p1 as Byte)
            8 -> String.format("%02x", p1 as Byte)
            9 -> String.format("%02x", p1 as Byte)
            10 -> String.format("%02x", p1 as Byte)
            11 -> String.format("%02x", p1 as Byte)
            12 -> {
                val entry = p1 as Map.Entry<*, *>
                // The map key is a pair, so pair (a, b) mapped to 3 prints "a b 3".
                val pair = entry.key as KeyValuePair<*, *>
                "${pair.first} ${pair.second} ${entry.value}"
            }

            13 -> {
                val entry = p1 as Map.Entry<*, *>
                val key = entry.key as String
                // Builds a comma-separated line of key, modified seconds and record id.
                val position = entry.value as MediaPosition
                "${key},${position.modifiedSeconds},${position.recordId}"
            }

            14 -> {
                val it = p1 as TextBlock
                it.text
            }

            15 -> String.format("%02x", p1 as Byte)
            // Both promise branches leave the rejection to PetPhotoPickerModule and return
            // whatever it returns.
            16 -> {
                val promise = p1 as Promise
                PetPhotoPickerModule.rejectUnavailable(promise)
            }

            17 -> {
                val promise = p1 as Promise
                PetPhotoPickerModule.rejectInvalidated(promise)
            }

            // Blocks the calling thread for p1 milliseconds; a negative value makes Thread.sleep
            // throw IllegalArgumentException.
            18 -> Thread.sleep(p1 as Long)
            19 -> {
                // The cast only checks the argument type; the returned ReentrantLock is new on
                // every call and does not depend on the string.
                p1 as String
                ReentrantLock()
            }

            20 -> String.format("%02x", p1 as Byte)
            21 -> {
                val msg = p1 as String
                Log.i("SampleAppZensaNix", msg)
                // Returns Unit so that the function still yields a value after logging under a
                // fixed tag.
                Unit
            }

            22 -> {
                val builder = p1 as DescriptorBuilder
                // Registers five named elements in this order, each wrapping a DescriptorSupplier
                // built with its own case number.
                builder.element(
                    "JsonPrimitive",
                    FunctionAdapter(DescriptorSupplier(6))
                )
                builder.element(
                    "JsonNull",
                    FunctionAdapter(DescriptorSupplier(7))
                )
                builder.element(
                    "JsonLiteral",
                    FunctionAdapter(DescriptorSupplier(8))
                )
                builder.element(
                    "JsonObject",
                    FunctionAdapter(DescriptorSupplier(9))
                )
                builder.element(
                    "JsonArray",
                    FunctionAdapter(DescriptorSupplier(10))
                )
                Unit
            }

            23 -> {
                val entry = p1 as Map.Entry<*, *>
                val key = entry.key as String
                val element = entry.value as JsonValue
                val sb = StringBuilder()
                // The key goes through JsonEscaper.appendQuoted while the value is appended
                // through its toString, so key a mapped to a value printing 1 yields a quoted a, a
                // colon, then 1.
                JsonEscaper.appendQuoted(key, sb)
                sb.append(':')
                sb.append(element)
                sb.toString()
            }

            24 -> RNSVGHitTester.Companion.a(p1 as View)
            25 -> {
                val entry = p1 as ReadableMapEntry
                val sb = StringBuilder()
                sb.append(entry.key)
                sb.append('=')
                // Picks the accessor by the ordinal of the entry's type, so reordering that enum
                // changes which accessor runs; strings are wrapped in double quotes, and an
                // ordinal above 5 throws UnknownStateException.
                when (entry.type.ordinal) {
                    0 -> sb.append(entry.booleanValue())
                    1 -> sb.append(entry.intValue())
                    2 -> sb.append(entry.doubleValue())
                    3 -> {
                        sb.append('"')
                        sb.append(entry.stringValue())
                        sb.append('"')
                    }

                    4 -> sb.append(entry.mapBufferValue().toString())
                    5 -> sb.append(entry.longValue())
                    else -> throw UnknownStateException()
                }
                // Returns the StringBuilder itself rather than a String.
                sb
            }

            26 -> {
                // Keeps only the sets that hold the current window id and stores how many were kept.
                val metadata = p1 as CounterStore
                var validSubmissionWindows = 0L
                // Only entries whose value is a Set are examined; all other values stay untouched.
                metadata.asMap().forEach { entry ->
                    if (entry.value is Set<*>) {
                        val key = entry.key as MetadataKey
                        @Suppress("UNCHECKED_CAST")
                        val value = entry.value as Set<String>
                        val nowId = MetadataWriter.windowIdFor(System.currentTimeMillis())
                        if (value.contains(nowId)) {
                            // A kept set shrinks to just the current id; for example {w1, w2} with
                            // w2 current becomes {w2}.
                            metadata.set(key, java.util.Set.of(nowId))
                            validSubmissionWindows += 1
                        } else {
                            metadata.remove(key)
                        }
                    }
                }
                // With no kept sets, the count key is removed rather than stored as zero, so
                // readers find it absent instead of 0.
                if (validSubmissionWindows == 0L) {
                    metadata.remove(MetadataWriter.submissionCountKey)
                } else {
                    metadata.set(
                        MetadataWriter.submissionCountKey,
                        validSubmissionWindows
                    )
                }
                // Returns null because all the work is in the store updates.
                null
            }

            27 -> {
                com.facebook.react.defaults.DefaultCyviRix.a(p1 as Exception)
            }

            28 -> {
                com.facebook.react.defaults.DefaultCyviRixDelegate.a(p1 as Exception)
            }

            else -> CameraSession_ConfigurationKt.c(p1 as CameraDeviceFormat)
        }
    }

    // Keeps the leading run of [a-z0-9_] of the lower-cased code, capped at 64 characters.
    private fun normalizeCodeValue(text: String): String {
        var code = text.lowercase(Locale.ROOT)
        // Scans the lowercased text and stops at the first character outside the allowed set; a
        // non-ASCII letter such as é also ends the run.
        for (i in code.indices) {
            val ch = code[i]
            if (ch !in 'a'..'z' && ch !in '0'..'9' && ch != '_') {
                code = code.substring(0, i)
                break
            }
        }
        val truncated = StringUtils.truncate(64, code)
        // When nothing survives, as for input starting with a space or hyphen, the result is
        // "unknown".
        return if (truncated.length == 0) "unknown" else truncated
    }
}
