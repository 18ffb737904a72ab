/*
 * Checks a training spec, given as a raw JSON object, for combinations of settings that conflict
 * across sections, and reports each finding as a SpecIssue. check reads the spec's sections and
 * key fields once into nullable locals through the private accessors at the bottom. It then runs
 * independent rules in a fixed order: errors first, then warnings, then one INFO, each appending
 * to a single list. The accessors yield null for a missing field or one of the wrong JSON type, so
 * a rule whose inputs are absent or mistyped simply does not fire, unless the rule supplies a
 * default.
 */
package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.text.toBooleanStrictOrNull
import kotlin.text.toLongOrNull

/**
 * Cross-field and cross-section rules for a training spec, plus warnings.
 * Each finding is reported as a [SpecIssue] with path/code/severity/message/hint.
 */
object TrainingSpecRules {

    /**
     * Returns findings in the order the rules appear here, with no deduplication, so one spec can
     * get several issues for the same path; an empty list means no rule fired.
     */
    fun check(spec: JsonObject): List<SpecIssue> {
        val out = mutableListOf<SpecIssue>()

        val baseModel = spec.objAt("base_model")
        val dataset = spec.objAt("dataset")
        val method = spec.objAt("method")
        val hp = spec.objAt("hyperparameters")
        val evaluation = spec.objAt("evaluation")
        val checkpointing = spec.objAt("checkpointing")
        val output = spec.objAt("output")
        val runtime = spec.objAt("runtime")

        // Each value is null when its section is missing, is not an object, or holds the field
        // with a different JSON type.
        val format = dataset?.stringAt("format")
        val objective = method?.stringAt("objective")
        val adapter = method?.stringAt("adapter")
        val backend = runtime?.stringAt("backend")
        // Only a literal JSON true enables this; a missing value, JSON null or the string "true"
        // all count as false.
        val allowExperimental = method?.boolAt("allow_experimental") == true
        val lossOn = dataset?.stringAt("loss_on")
        val evalSource = dataset?.objAt("eval")?.stringAt("source")
        val artifacts = output?.stringListAt("artifacts")
        // These three objectives are treated as preference objectives by the packing rule below.
        val preference = objective == "dpo" || objective == "kto" || objective == "orpo"

        // --- errors -------------------------------------------------------------------------
        if (objective != null && format != null) {
            // An objective with no entry in FORMATS_FOR_OBJECTIVE is not checked, because the let
            // is skipped; the hint joins the allowed formats, so {a, b} reads "a or b".
            SpecValues.FORMATS_FOR_OBJECTIVE[objective]?.let { allowed ->
                if (format !in allowed) out += error(
                    "/method/objective", "objective_format_mismatch",
                    "objective '$objective' cannot train on dataset format '$format'",
                    "$objective needs dataset.format ${allowed.joinToString(" or ")}",
                )
            }
        }
        // This tests only that the key is present, so even "epochs": null counts as set.
        if (hp != null && "epochs" in hp && "max_steps" in hp) {
            out += error(
                "/hyperparameters", "epochs_xor_max_steps",
                "hyperparameters sets both epochs and max_steps",
                "keep one: epochs for a pass count, max_steps for an exact step budget",
            )
        }
        // Presence-only test, as with epochs and max_steps.
        if (hp != null && "warmup_ratio" in hp && "warmup_steps" in hp) {
            out += error(
                "/hyperparameters", "warmup_xor",
                "hyperparameters sets both warmup_ratio and warmup_steps",
                "keep one of them",
            )
        }
        // A text dataset with no loss_on passes; only an explicit value other than "all" is
        // rejected.
        if (format == "text" && lossOn != null && lossOn != "all") {
            out += error(
                "/dataset/loss_on", "text_cannot_mask",
                "format 'text' has no prompt to mask, so loss_on must be 'all' (it is '$lossOn')",
                "remove loss_on or set it to \"all\"",
            )
        }
        // "assistant" does not fit prompt/completion formats, and "completion" does not fit chat.
        val lossMismatch = (lossOn == "assistant" && (format == "prompt_completion" || format == "alpaca")) ||
            (lossOn == "completion" && format == "chat")
        // For example, loss_on "assistant" with format "alpaca" fires, and the hint offers
        // SpecValues.Defaults.lossOn("alpaca") as the replacement.
        if (lossMismatch) {
            out += error(
                "/dataset/loss_on", "loss_on_format_mismatch",
                "loss_on '$lossOn' does not apply to format '$format'",
                "use \"${SpecValues.Defaults.lossOn(format)}\" (the default for $format) or remove loss_on",
            )
        }
        // Packing must be literally true to fire; a missing or non-boolean packing value passes.
        if (preference && dataset?.boolAt("packing") == true) {
            out += error(
                "/dataset/packing", "packing_with_preference",
                "packing cannot be used with $objective",
                "set dataset.packing to false",
            )
        }
        // ORPO on MLX without the opt-in also trips the MLX rule below, so it yields two errors.
        if (objective == "orpo" && !allowExperimental) {
            out += error(
                "/method/objective", "orpo_requires_experimental",
                "ORPO is experimental and needs method.allow_experimental: true",
                "set method.allow_experimental to true",
            )
        }
        // When the backend is missing or mistyped, it is null and none of the backend rules fire.
        if (backend == "mlx" && (objective == "dpo" || objective == "orpo") && !allowExperimental) {
            out += error(
                "/method/objective", "mlx_preference_requires_experimental",
                "$objective on MLX runs through the third-party mlx-lm-lora and needs method.allow_experimental: true",
                "set method.allow_experimental to true, or train on an hf-* backend",
            )
        }
        if (backend == "mlx" && objective == "kto") {
            out += error(
                "/method/objective", "backend_objective_unsupported",
                "KTO is not available on MLX",
                "train KTO on an hf-* backend (e.g. a remote CUDA target)",
            )
        }
        // A missing optimizer, or an hf-* backend other than hf-cpu, passes this rule.
        if ((backend == "mlx" || backend == "hf-cpu") &&
            hp?.stringAt("optimizer") == "adamw_8bit"
        ) {
            out += error(
                "/hyperparameters/optimizer", "optimizer_backend_unsupported",
                "adamw_8bit needs bitsandbytes on CUDA; it is not available on $backend",
                "use \"adamw\" or \"auto\"",
            )
        }
        // The reasons are joined into one message; adapter "dora" on backend "mlx" gives
        // "gguf_lora cannot be produced with DoRA, the MLX backend".
        if (artifacts != null && "gguf_lora" in artifacts) {
            // Collect every setting that rules out exporting the adapter as gguf_lora.
            val reasons = buildList {
                if (adapter == "dora") add("DoRA")
                // use_rslora is read from method.lora and must be literally true to count.
                if (method?.objAt("lora")?.boolAt("use_rslora") == true) add("rsLoRA")
                if (adapter == "full") add("a full fine-tune")
                if (backend == "mlx") add("the MLX backend")
            }
            if (reasons.isNotEmpty()) {
                out += error(
                    "/output/artifacts", "gguf_lora_incompatible",
                    "gguf_lora cannot be produced with ${reasons.joinToString(", ")}",
                    "merge first: request gguf_q4_k_m (or another merged gguf_*) instead of gguf_lora",
                )
            }
        }
        // When a field is absent or of the wrong type, register defaults to true and task defaults
        // to "chat". An explicit empty artifacts array is not null, so it does not fall back to
        // the defaults and trips this error.
        val register = output?.boolAt("register") ?: true
        val task = output?.stringAt("task") ?: "chat"
        // The default artifact list is used only when output.artifacts is missing or not an array.
        val effectiveArtifacts = artifacts ?: SpecValues.Defaults.ARTIFACTS
        if (register && task == "chat" && effectiveArtifacts.none { it.startsWith("gguf_") }) {
            // Only a registered chat model needs a GGUF artifact.
            out += error(
                "/output/artifacts", "register_needs_gguf",
                "registering a chat model needs at least one GGUF artifact",
                "add \"gguf_q4_k_m\" to output.artifacts, or set output.register to false",
            )
        }
        // Elvis binds tighter than &&, so this fires on hf-cpu unless require_accelerator is
        // literally false; a missing or non-boolean value counts as true.
        if (backend == "hf-cpu" && runtime?.boolAt("require_accelerator") ?: true) {
            out += error(
                "/runtime/backend", "cpu_requires_optin",
                "hf-cpu trains without an accelerator; that needs runtime.require_accelerator: false",
                "set runtime.require_accelerator to false (CPU training is slow and suits bases of 0.6B or less)",
            )
        }
        // This fires only when baseline is explicitly false; a missing baseline does not trigger
        // it. evaluation is known non-null here because the first operand compared equal to true.
        if (evaluation?.objAt("gate")?.containsKey("min_improvement_pct") == true &&
            evaluation.boolAt("baseline") == false
        ) {
            out += error(
                "/evaluation/gate/min_improvement_pct", "gate_needs_baseline",
                "gate.min_improvement_pct compares against the baseline, but evaluation.baseline is false",
                "set evaluation.baseline to true, or gate on max_eval_loss instead",
            )
        }
        // The gate counts only when it is a JSON object, and dataset.eval.source must be the
        // string "none".
        if (evaluation?.objAt("gate") != null && evalSource == "none") {
            out += error(
                "/evaluation/gate", "eval_none_with_gate",
                "an eval gate needs an eval set, but dataset.eval is none",
                "use an eval split, or remove evaluation.gate",
            )
        }
        // init_adapter must be an object to count.
        if (spec.objAt("init_adapter") != null && adapter == "full") {
            out += error(
                "/init_adapter", "init_adapter_adapter_mismatch",
                "init_adapter continues an adapter, which a full fine-tune does not train",
                "use adapter lora/dora/qlora, or continue from merged weights with base_model {source: registry}",
            )
        }
        (runtime?.get("devices") as? JsonArray)?.let { devices ->
            if (devices.size > 1) {
                // Only an array with two or more entries fires; a string such as "auto", an empty
                // array or a one-element array passes.
                out += error(
                    "/runtime/devices", "multi_device_unsupported",
                    "v1 trains on one device; runtime.devices lists ${devices.size}",
                    "list a single device index, or use \"auto\"",
                )
            }
        }

        // --- warnings -----------------------------------------------------------------------
        if (baseModel?.stringAt("source") == "hf") {
            // Revision pinning is checked only for Hugging Face sources, and only as warnings.
            checkPinned(baseModel, "/base_model", out)
        }
        dataset?.objAt("train")?.let { train ->
            if (train.stringAt("source") == "hf") checkPinned(train, "/dataset/train", out)
        }
        // The eval object is warned about separately, so a spec can get up to three
        // unpinned_revision warnings.
        dataset?.objAt("eval")?.let { eval ->
            if (eval.stringAt("source") == "hf") checkPinned(eval, "/dataset/eval", out)
        }
        if (method?.objAt("lora") != null && adapter == "full") {
            out += warning(
                "/method/lora", "lora_params_ignored",
                "method.lora is ignored by a full fine-tune",
                "remove method.lora",
            )
        }
        // A missing adapter is null, so quantization with no adapter set draws no warning.
        if (method?.objAt("quantization") != null && adapter != null && adapter != "qlora") {
            out += warning(
                "/method/quantization", "quantization_ignored",
                "method.quantization only applies to adapter qlora (this is '$adapter')",
                "remove method.quantization, or use adapter qlora",
            )
        }
        // Defaults to 4 when the field is missing or not an integer. With dataset.eval.source
        // "none" and no samples block, the warning reports 4 prompts. A from_eval of 0 or below
        // does not warn.
        val fromEval = evaluation?.objAt("samples")?.longAt("from_eval")
            ?: 4L
        if (evalSource == "none" && fromEval > 0) {
            out += warning(
                "/evaluation/samples/from_eval", "samples_need_eval",
                "samples.from_eval draws $fromEval prompts from the eval set, but dataset.eval is none",
                "set evaluation.samples.from_eval to 0 and give explicit prompts, or keep an eval split",
            )
        }
        val maxSteps = hp?.longAt("max_steps")
        // With max_steps 50 and no checkpointing block, the default 100 exceeds 50 and warns;
        // equal values pass. Specs using epochs have no max_steps, so they skip this.
        val saveEvery = checkpointing?.longAt("save_every_steps") ?: 100L
        if (maxSteps != null && saveEvery > maxSteps) {
            out += warning(
                "/checkpointing/save_every_steps", "checkpoint_never",
                "save_every_steps ($saveEvery) exceeds max_steps ($maxSteps): no intermediate checkpoint is written",
                "lower checkpointing.save_every_steps so an interrupted run can resume",
            )
        }
        // The warning needs an explicit format; with no format, alpaca_columns draws no warning.
        if (dataset?.objAt("alpaca_columns") != null && format != null && format != "alpaca") {
            out += warning(
                "/dataset/alpaca_columns", "alpaca_columns_ignored",
                "dataset.alpaca_columns only applies to format alpaca (this is '$format')",
                "remove dataset.alpaca_columns",
            )
        }
        // This INFO finding has no hint and is added even when the experimental opt-in is set.
        if (objective == "orpo") {
            out += SpecIssue(
                "/method/objective", "orpo_experimental", IssueSeverity.INFO,
                "ORPO runs through trl.experimental and may change between trainer versions",
            )
        }
        return out
    }

    /**
     * A missing or non-string revision reaches isPinnedRevision as null; the message then shows it
     * as 'main'.
     */
    private fun checkPinned(source: JsonObject, pointer: String, out: MutableList<SpecIssue>) {
        val revision = source.stringAt("revision")
        if (!SpecValues.isPinnedRevision(revision)) {
            out += warning(
                "$pointer/revision", "unpinned_revision",
                "revision '${revision ?: "main"}' is not a commit",
                "the resolver pins it; pin it yourself for reproducibility",
            )
        }
    }

    /**
     * The hint defaults to null, which matches the INFO issue built directly above.
     */
    private fun error(path: String, code: String, message: String, hint: String? = null) =
        SpecIssue(path, code, IssueSeverity.ERROR, message, hint)

    private fun warning(path: String, code: String, message: String, hint: String? = null) =
        SpecIssue(path, code, IssueSeverity.WARNING, message, hint)

    // --- raw JsonObject accessors --------------------------------------------------------------

    private fun JsonObject.objAt(key: String): JsonObject? = this[key] as? JsonObject

    /**
     * Only JSON strings are returned; numbers and booleans are not coerced to text.
     */
    private fun JsonObject.stringAt(key: String): String? =
        (this[key] as? JsonPrimitive)?.let { if (it.isString) it.content else null }

    /**
     * JsonNull is itself a JsonPrimitive, so it is excluded explicitly. toBooleanStrictOrNull
     * accepts only exactly "true" or "false", and quoted strings are rejected before that.
     */
    private fun JsonObject.boolAt(key: String): Boolean? {
        val p = this[key] as? JsonPrimitive ?: return null
        if (p is JsonNull || p.isString) return null
        return p.content.toBooleanStrictOrNull()
    }

    /**
     * A value such as 3.0, 1e3 or one beyond the Long range fails toLongOrNull and yields null,
     * which the callers treat as missing.
     */
    private fun JsonObject.longAt(key: String): Long? {
        val p: JsonElement = this[key] ?: return null
        if (p !is JsonPrimitive || p is JsonNull || p.isString) return null
        return p.content.toLongOrNull()
    }

    /**
     * Non-string elements are dropped without any issue, so ["gguf_q4_k_m", 5] yields one entry; a
     * non-array value gives null.
     */
    private fun JsonObject.stringListAt(key: String): List<String>? =
        (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
}
