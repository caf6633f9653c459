/*
 * Turns a JSON object into a ModelCard. Required keys are read with org.json getters, so a missing
 * or mistyped key throws JSONException. The labels array is read first so the flagged label can be
 * checked before the card is built.
 */
package app.convert

import app.findings.outbox.Activation
import app.findings.outbox.ModelCard
import app.findings.outbox.Normalization
import app.findings.outbox.LayoutType
import app.findings.outbox.RuntimeType
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

object CardJsonParser {
    // Builds a ModelCard from its JSON form; enum fields are matched by their upper-cased names.
    @Throws(JSONException::class)
    fun parseCard(json: String): ModelCard {
        // The constructor throws JSONException when the text is not a JSON object.
        val obj = JSONObject(json)
        val labelsArray = obj.getJSONArray("labels")
        // The flagged label must be one of the card's labels.
        val labels = buildList(labelsArray.length()) { for (i in 0 until labelsArray.length()) add(labelsArray.getString(i)) }
        val flaggedLabel = obj.getString("flagged_label")
        // require throws IllegalArgumentException, not the declared JSONException; duplicate
        // labels are accepted.
        require(flaggedLabel in labels) { "the card's flagged_label is not one of its labels" }
        // The threshold is read as a double and narrowed to Float. An unknown enum name makes
        // valueOf throw IllegalArgumentException; for example, "nchw" must equal a constant once
        // upper-cased. measured is false when its key is absent.
        return ModelCard(
            name = obj.getString("name"), version = obj.getString("version"),
            threshold = obj.getDouble("threshold").toFloat(), inputSize = obj.getInt("input_size"),
            labels = labels, flaggedLabel = flaggedLabel,
            layout = LayoutType.valueOf(obj.getString("layout").uppercase(Locale.ROOT)),
            range = Normalization.valueOf(obj.getString("pixel_range").uppercase(Locale.ROOT)),
            outputTransform = Activation.valueOf(obj.getString("output_transform").uppercase(Locale.ROOT)),
            runtime = RuntimeType.valueOf(obj.getString("runtime").uppercase(Locale.ROOT)),
            measured = obj.optBoolean("measured_by_this_project", false),
        )
    }
}
