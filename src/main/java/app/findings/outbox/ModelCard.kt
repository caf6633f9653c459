package app.findings.outbox

/**
 * What a picture-checking model says about itself.
 */
data class ModelCard(
    val name: String,
    /** The commit (or version) of [name]. */
    val version: String,
    /** The model's decision threshold. */
    val threshold: Float,
    /** Side length of the square input the model accepts, in pixels. */
    val inputSize: Int,
    val labels: List<String>,
    val flaggedLabel: String,
    val layout: LayoutType,
    val range: Normalization,
    val outputTransform: Activation,
    val runtime: RuntimeType,
    /** Did BrinoVel measure [threshold] against a held-out set? */
    val measured: Boolean,
)
