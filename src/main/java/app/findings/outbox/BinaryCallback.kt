/*
 * Forwards two-argument callbacks to one of two bodies, chosen by the variant given at
 * construction; first, second and third hold whatever that body needs. Variant 0 scores one
 * sampled video frame and returns whether sampling should go on. Any other variant passes its
 * arguments to MotionActivityModule.onStartResult.
 */
package app.findings.outbox

import android.graphics.Bitmap
import activity.MotionSession
import com.facebook.react.bridge.Promise
import com.brinovel.motion.MotionActivityModule
import kotlin.jvm.internal.Ref

// One callback class for several two-argument callbacks, chosen by variant.
class BinaryCallback(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val variant: Int,
) : (Any?, Any?) -> Any? {
    /**
     * Each cast must match the variant, or the call throws ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        when (variant) {
            // Both refs are shared across calls, so their totals build up over every frame the
            // scan samples.
            0 -> {
                val scanner = first as VideoScanner
                val flaggedFrames = second as Ref.IntRef
                val topConfidence = third as Ref.FloatRef
                val frame = p1 as Bitmap
                // The second argument is only checked to be an Int and is not used.
                p2 as Int
                val verdict = scanner.classifier.classify(frame)
                // A null verdict counts as not flagged and leaves both totals unchanged.
                if (verdict != null && verdict.flagged) {
                    flaggedFrames.element++
                    val confidence = verdict.confidence
                    if (confidence > topConfidence.element) {
                        topConfidence.element = confidence
                    }
                }
                // A flagged verdict at 0.97 or above stops the scan: 0.98 returns false, while
                // 0.96 is counted but sampling goes on.
                val certain = verdict != null && verdict.flagged && verdict.confidence >= 0.97f
                // Keep sampling unless the scan is cancelled or a frame is flagged with near certainty.
                !(scanner.cancelled.get() || certain)
            }
            else -> MotionActivityModule.onStartResult(
                first as MotionActivityModule,
                second as MotionSession,
                third as Promise,
                p1 as Boolean?,
                p2 as String?,
            )
        }
}
