package app.findings.outbox

import android.graphics.Bitmap
import android.util.Log
import kotlin.math.exp

/**
 * A loaded model and its card, ready to classify images. The class
 * measures mechanics: it checks that the model's output matches what
 * the card says, and every failure — however large — leads to one
 * outcome: no result.
 */
class Classifier(
    model: OnnxModel?,
    val card: ModelCard?,
    val status: ClassifierStatus,
    val releaseId: String?
) : AutoCloseable {

    val model: Model? = model

    /**
     * True when image analysis will actually run: a model and its card
     * are loaded, and the status is READY or TESTER_UNCALIBRATED.
     */
    fun isReady(): Boolean {
        return (status == ClassifierStatus.READY ||
            status == ClassifierStatus.TESTER_UNCALIBRATED) &&
            model != null && card != null
    }

    /**
     * Classifies one image. Returns null when nothing was analyzed —
     * no model or card, a failure while running the model, or the
     * model's output not what its card promised.
     */
    fun classify(bitmap: Bitmap): AnalysisResult? {
        val who = model ?: return null
        val spec = card ?: return null
        return try {
            val labels = spec.labels
            val input = preprocess(bitmap, spec)
            val raw = (who as OnnxModel).runInference(input, spec) ?: return null
            // The card promises one score for each label it lists.
            if (raw.size != labels.size) {
                Log.w(
                    "BrinoVelMedia",
                    "the model produced ${raw.size} scores for ${labels.size} labels"
                )
                return null
            }
            val scores = applyActivation(raw, spec.outputTransform)
            // Catches NaN or infinity from the model itself or from the transform.
            if (scores.any { !it.isFinite() }) {
                Log.w("BrinoVelMedia", "the model produced a value that is not a number")
                return null
            }
            // The flagged label's score is compared with the threshold;
            // the reported label is the top-scoring one.
            val flaggedIndex = labels.indexOf(spec.flaggedLabel)
            // A card whose flagged label is not among its labels yields no result.
            if (flaggedIndex < 0) return null
            val flaggedScore = scores[flaggedIndex]
            // Ties go to the lowest index.
            val topIndex = scores.indices.maxByOrNull { scores[it] } ?: flaggedIndex
            val topLabel = labels[topIndex]
            // A score equal to the threshold counts as concerning.
            val concerning = flaggedScore >= spec.threshold
            AnalysisResult(concerning, flaggedScore, topLabel)
        } catch (e: RuntimeException) {
            Log.w("BrinoVelMedia", "classification failed for one image", e)
            null
        }
    }

    override fun close() {
        model?.close()
    }

    companion object {
        /**
         * Resizes and normalizes one frame for the model. The card
         * names both ends: the pixel range the model's float input
         * expects (0..1, or -1..1 when signed) and the memory layout.
         * The frame is resized to the model's square input size.
         */
        fun preprocess(source: Bitmap, card: ModelCard): FloatArray {
            val size = card.inputSize
            val scaled = Bitmap.createScaledBitmap(source, size, size, true)
            val pixels = IntArray(size * size)
            scaled.getPixels(pixels, 0, size, 0, 0, size, size)
            // SIGNED maps 0 to -1 and 255 to 1; otherwise 0 maps to 0 and 255 to 1. Alpha is
            // dropped.
            val scale = if (card.range == Normalization.SIGNED) 2f / 255f else 1f / 255f
            val offset = if (card.range == Normalization.SIGNED) -1f else 0f
            val data = FloatArray(3 * size * size)
            // NHWC interleaves R, G, B per pixel; NCHW stores three planes. For a size of 224,
            // each plane is 50176 floats and data holds 150528.
            if (card.layout == LayoutType.NHWC) {
                for (i in pixels.indices) {
                    val pixel = pixels[i]
                    data[i * 3] = (((pixel shr 16) and 0xFF) * scale) + offset      // R
                    data[i * 3 + 1] = (((pixel shr 8) and 0xFF) * scale) + offset   // G
                    data[i * 3 + 2] = ((pixel and 0xFF) * scale) + offset            // B
                }
            } else {
                val plane = size * size
                for (i in pixels.indices) {
                    val pixel = pixels[i]
                    data[i] = (((pixel shr 16) and 0xFF) * scale) + offset
                    data[plane + i] = (((pixel shr 8) and 0xFF) * scale) + offset
                    data[2 * plane + i] = ((pixel and 0xFF) * scale) + offset
                }
            }
            // createScaledBitmap may return the source itself when no scaling is needed; that
            // bitmap belongs to the caller and is not recycled.
            if (scaled !== source) scaled.recycle()
            return data
        }

        /**
         * Turns the model's raw outputs into scores as the card's
         * transform says: unchanged, through a sigmoid, or through a
         * softmax.
         */
        fun applyActivation(raw: FloatArray, transform: Activation): FloatArray {
            return when (transform) {
                // Returns the same array, not a copy.
                Activation.NONE -> raw
                // Each output is squashed on its own, so the scores need not sum to 1.
                Activation.SIGMOID -> FloatArray(raw.size) { 1f / (1f + exp(-raw[it])) }
                Activation.SOFTMAX -> {
                    // Subtracting the maximum keeps exp from overflowing: raw [1000, 1001] becomes
                    // exp(-1) and exp(0), about 0.27 and 0.73 after normalizing.
                    val max = raw.max()
                    val exps = FloatArray(raw.size) { exp((raw[it] - max).toDouble()).toFloat() }
                    val sum = exps.sum()
                    FloatArray(exps.size) { exps[it] / sum }
                }
            }
        }
    }
}
