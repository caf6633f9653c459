package app.findings.outbox

/** How a model's raw outputs become scores. */
enum class Activation { NONE, SIGMOID, SOFTMAX }

/** The memory layout of a model's image input. */
enum class LayoutType { NHWC, NCHW }

/** The pixel range a model's float input expects: 0..1 (UNIT) or -1..1 (SIGNED). */
enum class Normalization { UNIT, SIGNED }

/** The runtime a model's weights are built for. */
enum class RuntimeType { TFLITE, ONNX }

/** Where the classifier stands: only READY and TESTER_UNCALIBRATED analyse images. */
enum class ClassifierStatus { READY, TESTER_UNCALIBRATED, UNAVAILABLE }

/** A loaded model, closed when its classifier is. */
interface Model : AutoCloseable {
    override fun close()
}

/** One image's verdict: whether the flagged score reached the threshold, the score and the top label. */
data class AnalysisResult(val concerning: Boolean, val confidence: Float, val label: String)

/** A media row's position: its date_modified in seconds and its _id. */
data class MediaPosition(val lastModified: Long, val sequence: Long)

/** One enrollment's oldest pending finding with the findings that share its dedupe key. */
data class FindingSummary(
    val enrollmentId: String,
    val modelName: String,
    val modelVersion: String,
    val threshold: Float,
    val findings: List<PendingFinding>,
)
