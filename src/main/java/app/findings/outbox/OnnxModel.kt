/*
 * Wraps an ONNX runtime session so it can be checked against a model card and then run on one
 * preprocessed image. checkCompatibility compares the session's first input and output tensor
 * shapes with the card's layout, input size and label count, and reports the first mismatch.
 * runInference builds an input tensor with the same card-derived shape and returns the first row
 * of the first output. close releases only the session, not the environment.
 */
package app.findings.outbox

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import java.nio.FloatBuffer

/** Runs a model through the ONNX runtime session it was given. */
class OnnxModel(
    val environment: OrtEnvironment,
    val session: OrtSession
) : Model {

    /** Describes how the model does not fit its card, or null when it does. */
    fun checkCompatibility(card: ModelCard): String? {
        val labels = card.labels
        val size = card.inputSize

        val inputName = session.inputNames.firstOrNull() ?: return "it declares no input"
        val input = (session.inputInfo[inputName]?.info as? TensorInfo)
            ?: return "its input is not a tensor"
        val shape = input.shape
        if (shape.size != 4) {
            return "its input has ${shape.size} dimensions rather than four"
        }
        val expected = when (card.layout) {
            LayoutType.NHWC -> longArrayOf(1L, size.toLong(), size.toLong(), 3L)
            LayoutType.NCHW -> longArrayOf(1L, 3L, size.toLong(), size.toLong())
        }
        // Dimensions the model leaves open (not positive) match anything;
        // the rest must match exactly.
        for (i in expected.indices) {
            // For example, a 224 NHWC card expects [1, 224, 224, 3]; a model shape of [-1, 224,
            // 224, 3] passes, while [1, 256, 256, 3] fails at index 1.
            if (shape[i] > 0 && shape[i] != expected[i]) {
                return "the card says ${expected.contentToString()} and the model wants " +
                    shape.contentToString()
            }
        }

        val output = session.outputNames.firstOrNull() ?: return "it declares no output"
        val outputInfo = (session.outputInfo[output]?.info as? TensorInfo)
            ?: return "its output is not a tensor"
        // The class count is the output's last dimension; an open or missing dimension gives zero
        // or less, so the check is skipped, as with shape [1, -1].
        val numClasses = outputInfo.shape.lastOrNull()?.toInt() ?: 0
        if (numClasses > 0 && numClasses != labels.size) {
            return "the card names ${labels.size} labels and the model produces $numClasses"
        }
        return null
    }

    /**
     * Returns null when the session has no input or the first output is not a batch of float rows;
     * input must hold 3 × size × size floats in the card's layout.
     */
    fun runInference(input: FloatArray, card: ModelCard): FloatArray? {
        val size = card.inputSize.toLong()
        val shape = when (card.layout) {
            LayoutType.NHWC -> longArrayOf(1L, size, size, 3L)
            LayoutType.NCHW -> longArrayOf(1L, 3L, size, size)
        }
        val inputName = session.inputNames.firstOrNull() ?: return null

        // Both the tensor and the run result are closed by use, even on the early return inside.
        OnnxTensor.createTensor(environment, FloatBuffer.wrap(input), shape).use { tensor ->
            session.run(mapOf(inputName to tensor)).use { result ->
                @Suppress("UNCHECKED_CAST")
                val scores = result[0].value as? Array<FloatArray>
                return scores?.firstOrNull()
            }
        }
    }

    override fun close() {
        session.close()
    }
}
