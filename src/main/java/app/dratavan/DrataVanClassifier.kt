/*
 * Scores each input item against labelled categories with a primary NLI model and an optional
 * specialist model, and emits one JSON result object per item. classifyItems decides per item
 * which bundles may run (license permission or mock mode) and whether the specialist applies via
 * supportsLanguage, then merges scores from scoreHypotheses and scoreLabels into one category map.
 * scoreHypotheses also fills the context and stage maps that classifyItems owns, which feed the
 * calibration flags. Every NLI score comes from entailmentScore, one forward pass per hypothesis,
 * and a degraded label records why a result is incomplete.
 */
package app.dratavan

import app.convert.ValueConverter
import app.findings.outbox.NumericCombiner
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local zero-shot scoring. The primary model scores each entry of the config's
 * `category_hypotheses` by NLI; the optional specialist model scores its mapped labels when the
 * item's language is supported by it.
 */
class DrataVanClassifier(
    val primaryModel: ModelBundle?,
    val secondaryModel: ModelBundle?,
    val primaryUnavailableReason: String,
    val secondaryUnavailableReason: String,
) {
    /**
     * The same archetype is passed to supportsLanguage as a language tag for every item, so
     * specialist routing does not vary between items within one call.
     */
    fun classifyItems(items: ArrayList<InputItem>, archetype: String?, mock: Boolean): JSONArray {
        val out = JSONArray()
        for (item in items) {
            val primaryUsable = primaryModel?.takeIf { mock || it.config.licensePermitted }
            val secondaryUsable = secondaryModel?.takeIf { mock || it.config.licensePermitted }
            // True when the specialist's language list admits archetype, and also whenever no
            // specialist is configured at all.
            val unrouted = supportsLanguage(archetype)
            val primaryBlocked = primaryModel != null && primaryUsable == null
            // A license-blocked specialist degrades the result only when its language would have
            // routed the item to it; for an unsupported language the block is ignored.
            val secondaryRouted = secondaryModel != null && secondaryUsable == null && unrouted
            // A configured model that could not be used makes the result explicitly degraded.
            var degradedLabel: Any? = if (primaryBlocked || secondaryRouted) NOT_PERMITTED_REVIEW else null
            // Labels are applied in priority order: a license block first, then the primary's
            // reason, then the specialist's. For example, with primaryModel null and a usable
            // specialist, the label becomes primaryUnavailableReason.
            if (primaryUsable == null && degradedLabel == null) degradedLabel = primaryUnavailableReason
            if (secondaryUsable == null && unrouted && degradedLabel == null) degradedLabel = secondaryUnavailableReason
            val categories = LinkedHashMap<String, Double>()
            val categorySources = LinkedHashMap<String, ModelConfig>()
            val context = LinkedHashMap<String, Double>()
            val stage = LinkedHashMap<String, Double>()
            val modelIds = ArrayList<String>()
            val text = item.text.trim()
            // Blank text skips inference but still records the usable model ids; categories stay
            // empty, so calibrated comes out false.
            if (text.isEmpty()) {
                if (primaryUsable != null) modelIds.add(primaryUsable.config.modelId())
                if (unrouted && secondaryUsable != null) modelIds.add(secondaryUsable.config.modelId())
            } else {
                // Any exception from the primary skips the specialist. Either model failing
                // replaces any earlier degraded label with INFERENCE_FAILED.
                var inferenceFailed = false
                if (primaryUsable != null) {
                    try {
                        // scoreHypotheses writes context and stage directly, so entries computed
                        // before an exception stay in the output.
                        for ((category, score) in scoreHypotheses(primaryUsable, text, context, stage)) {
                            // the best score wins; ties and lower scores never overwrite it
                            if (category !in categories || score > categories.getValue(category)) {
                                categories[category] = score
                                categorySources[category] = primaryUsable.config
                            }
                        }
                        modelIds.add(primaryUsable.config.modelId())
                    } catch (e: Exception) {
                        inferenceFailed = true
                    }
                }
                // If the specialist throws, the primary's categories are kept, but the result is
                // marked degraded.
                if (!inferenceFailed && secondaryUsable != null && unrouted) {
                    try {
                        for ((category, score) in scoreLabels(secondaryUsable, text)) {
                            // equal scores keep the first producer; only a strictly larger score
                            // replaces it
                            if (category !in categories || score > categories.getValue(category)) {
                                categories[category] = score
                                categorySources[category] = secondaryUsable.config
                            }
                        }
                        modelIds.add(secondaryUsable.config.modelId())
                    } catch (e: Exception) {
                        inferenceFailed = true
                    }
                }
                if (inferenceFailed) degradedLabel = INFERENCE_FAILED
            }
            // a category counts as calibrated only when its source model has calibration enabled
            // and its own metrics show precision, recall and a whole-number support of at least 30;
            // a degraded result lists no calibrated categories
            val calibratedCategoryList: List<String> = if (degradedLabel != null) emptyList() else {
                categories.keys.filter { category ->
                    val source = categorySources[category] ?: return@filter false
                    if (!source.calibrationEnabled || !source.hasCalibration) return@filter false
                    val metrics = source.calibrationMetrics
                    // The loop only accepts the metrics entry whose key equals the category.
                    // Support must be a JSON number: 30 or 30.0 passes, while 29.5, 45.5 or the
                    // string "30" fails.
                    metrics.keys().asSequence().any { cat ->
                        val entry = metrics.optJSONObject(cat) ?: return@any false
                        ValueConverter.convertOrNull(entry.opt("precision")) != null &&
                            ValueConverter.convertOrNull(entry.opt("recall")) != null &&
                            (entry.opt("support") as? Number)?.toDouble()?.let {
                                it.isFinite() && it == floor(it) && it >= 30.0
                            } == true &&
                            cat == category
                    }
                }
            }
            val auxiliary = context.isNotEmpty() || stage.isNotEmpty()
            // Only the primary produces context and stage scores, so their calibration depends on
            // the primary's config alone; with no auxiliary scores this check passes.
            val auxiliaryCalibrated = !auxiliary || (primaryUsable != null &&
                primaryUsable.config.calibrationEnabled && primaryUsable.config.hasCalibration)
            // Every category must be calibrated. For example, three categories with two calibrated
            // gives false.
            val calibrated = degradedLabel == null && categories.isNotEmpty() &&
                calibratedCategoryList.size == categories.size && auxiliaryCalibrated
            out.put(
                JSONObject()
                    .put("itemId", item.itemId)
                    .put("categories", JSONObject(categories as Map<String, Double>))
                    .put("context", JSONObject(context as Map<String, Double>))
                    .put("stage", JSONObject(stage as Map<String, Double>))
                    .put("calibrated", calibrated)
                    .put("calibratedCategories", JSONArray(calibratedCategoryList))
                    .put("modelIds", JSONArray(modelIds))
                    .put("degraded", degradedLabel ?: JSONObject.NULL)
            )
        }
        return out
    }

    /**
     * Returns true when no specialist exists, the tag is null or blank, the list is empty, or it
     * contains "multilingual".
     */
    fun supportsLanguage(languageTag: String?): Boolean {
        val section = secondaryModel?.config ?: return true
        val supported = section.languages
        if (languageTag == null || languageTag.isBlank() || supported.isEmpty()) return true
        if (supported.contains("multilingual")) return true
        // reduce the tag to its primary code before matching
        val code = languageTag.lowercase().substringBefore('-').substringBefore('_')
        // Matching ignores case, so "pt-BR" or "PT_br" reduces to "pt" and matches a list entry
        // "PT".
        return supported.any { it.lowercase() == code }
    }

    companion object {
        private const val NOT_PERMITTED_REVIEW = "not_permitted_license_review"
        private const val INFERENCE_FAILED = "inference_failed"

        /** Specialist path: one forward pass, a sigmoid probability per mapped model label. */
        fun scoreLabels(bundle: ModelBundle, text: String): Map<String, Double> {
            val config = bundle.config
            val cfg = config.settings
            val modelLabels = cfg.optJSONArray("model_labels")
            val outputs = cfg.optJSONObject("outputs")
            if (modelLabels == null || outputs == null) return emptyMap<String, Double>()
            // Falls back from settings to defaults and then to 256.
            val maxTokens = cfg.optInt("max_tokens", config.defaults.optInt("max_tokens", 256))
            // crude pre-trim; the real budget is token-exact below
            val truncated = if (text.length <= 4000) text
                else text.substring(0, if (Character.isHighSurrogate(text[3999])) 3999 else 4000)
            val decoder = bundle.tokenizer.decoder
            // Subtracts the special ids that wrapSingle adds to an empty sequence. For example,
            // maxTokens 256 with two added ids leaves 254 content ids.
            val contentBudget = maxTokens - decoder.wrapSingle(intArrayOf()).size
            val encoded = bundle.tokenizer.encode(truncated)
            val content = if (encoded.size <= contentBudget)
                // max(0, …) keeps copyOf from getting a negative size if the special ids alone
                // exceed maxTokens.
                encoded else encoded.copyOf(max(0, contentBudget))
            val inputIds = decoder.wrapSingle(content)
            val logits = bundle.runner.infer(inputIds)
            // The specialist must emit exactly one logit per entry of model_labels, in the same
            // order.
            require(logits.size == modelLabels.length()) { "specialist output has ${logits.size} logits for ${modelLabels.length()} labels" }
            val probs = LinkedHashMap<String, Double>()
            for (index in 0 until modelLabels.length()) {
                val label = modelLabels.getString(index)
                val runtime = outputs.optString(label, "")
                // Model labels with no runtime name in outputs are dropped from the result.
                if (runtime.isEmpty()) continue
                val z = logits[index].toDouble()
                // numerically stable sigmoid (exp never overflows)
                val p = if (z >= 0) 1.0 / (1.0 + exp(-z)) else exp(z) / (1.0 + exp(z))
                if (java.lang.Double.isNaN(p)) throw IllegalArgumentException("specialist produced NaN")
                // When several model labels map to the same runtime name, their probabilities are
                // merged through NumericCombiner(2) rather than overwritten.
                probs.merge(runtime, p, NumericCombiner(2))
            }
            return probs
        }

        /** Entailment-vs-contradiction softmax per hypothesis. */
        fun scoreHypotheses(
            bundle: ModelBundle,
            text: String,
            context: LinkedHashMap<String, Double>,
            stage: LinkedHashMap<String, Double>,
        ): LinkedHashMap<String, Double> {
            val config = bundle.config
            val cfg = config.settings
            val labels = config.info.optJSONArray("labels")
            var entail = 0
            // The entailment index defaults to 0 when labels is absent or has no "entailment"
            // entry.
            if (labels != null) for (i in 0 until labels.length()) if (labels.optString(i) == "entailment") { entail = i; break }
            var contra = 2
            // The contradiction index likewise defaults to 2.
            if (labels != null) for (i in 0 until labels.length()) if (labels.optString(i) == "contradiction") { contra = i; break }
            val maxPremise = cfg.optInt("max_premise_tokens",
                config.defaults.optInt("max_premise_tokens", 200))
            // one NLI forward per hypothesis — the token-exact pair budget is
            // applied inside entailmentScore, never a hardcoded cut
            val template = cfg.optString("hypothesis_template", "This text is about {}.")
            val categories = LinkedHashMap<String, Double>()
            val hypotheses = cfg.optJSONObject("category_hypotheses") ?: JSONObject()
            for (category in hypotheses.keys()) {
                // With the default template and a hypothesis value "sports", the text sent is
                // "This text is about sports."
                val hypothesis = template.replace("{}", hypotheses.getString(category))
                categories[category] = entailmentScore(bundle, text, maxPremise, entail, contra, hypothesis)
            }
            // the context and stage hypothesis sets run only when some category scores at least 0.6
            val parentScore = categories.values.any { it >= 0.6 }
            if (parentScore) {
                val contextHyp = cfg.optJSONObject("context_hypotheses")
                if (contextHyp != null) for (key in contextHyp.keys()) {
                    context[key] = entailmentScore(bundle, text, maxPremise, entail, contra, contextHyp.getString(key))
                }
                val stageHyp = cfg.optJSONObject("self_harm_stage_hypotheses")
                if (stageHyp != null) for (key in stageHyp.keys()) {
                    stage[key] = entailmentScore(bundle, text, maxPremise, entail, contra, stageHyp.getString(key))
                }
            }
            return categories
        }

        /**
         * Computes a two-way softmax over only the entailment and contradiction logits; any other
         * logits are ignored.
         */
        fun entailmentScore(bundle: ModelBundle, text: String, maxPremise: Int, entail: Int, contra: Int, hypothesis: String): Double {
            // the premise is cut to its token budget, then paired with the hypothesis
            val decoder = bundle.tokenizer.decoder
            val encoded = bundle.tokenizer.encode(text)
            // Only the premise is cut to maxPremise ids; the hypothesis is always encoded in full.
            val premise = if (encoded.size <= maxPremise) encoded else encoded.copyOf(max(0, maxPremise))
            val inputIds = decoder.wrapPair(premise, bundle.tokenizer.encode(hypothesis))
            val logits = bundle.runner.infer(inputIds)
            // Both chosen indices must exist in the output before they are read.
            require(logits.size > maxOf(entail, contra)) { "NLI output has ${logits.size} logits" }
            val e = logits[entail].toDouble()
            val c = logits[contra].toDouble()
            // Subtracting the larger logit keeps both exponentials at or below 1. For example, e=2
            // and c=0 gives 1/(1+exp(-2)), about 0.881.
            val m = max(e, c)
            val ee = exp(e - m)
            val ce = exp(c - m)
            val score = ee / (ee + ce)
            if (java.lang.Double.isNaN(score)) throw IllegalArgumentException("NLI produced NaN")
            return score
        }

    }
}
