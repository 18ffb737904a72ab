/*
 * Holds the fixed values of the v1 training spec: allowed strings for each enumerated field, the
 * objective-to-format compatibility map, default values, and one check for pinned revisions.
 * Everything is read-only, so the validation layers can read it in any order. `SpecValidator`
 * passes `SPEC_REVISION` as its default supported revision.
 */
package com.seldaro.ai.training.spec

import kotlin.text.Regex

/**
 * The closed vocabularies of the v1 schema.
 */
object SpecValues {

    const val SPEC_VERSION = 1
    /**
     * Both `SpecValidator.validate` overloads default `supportedRevision` to this value and hand
     * it to the structural layer, so changing it changes which documents pass by default.
     */
    const val SPEC_REVISION = 0
    const val SCHEMA_ID = "https://ai-training.example/schemas/training-spec/v1.json"

    val OBJECTIVES = listOf("sft", "dpo", "kto", "orpo")
    val ADAPTERS = listOf("lora", "qlora", "dora", "full")
    val DATASET_FORMATS =
        listOf("chat", "prompt_completion", "text", "preference", "unpaired_preference", "alpaca")
    /**
     * Every entry of `EXPORT_ARTIFACTS` also appears here; this list adds `adapter`, `merged_hf`
     * and `gguf_lora`, which are not export targets.
     */
    val ARTIFACTS =
        listOf("adapter", "merged_hf", "gguf_f16", "gguf_bf16", "gguf_q8_0", "gguf_q6_k",
            "gguf_q5_k_m", "gguf_q4_k_m", "gguf_lora")
    /** The GGUF export targets. */
    val EXPORT_ARTIFACTS = listOf("gguf_f16", "gguf_bf16", "gguf_q8_0", "gguf_q6_k",
        "gguf_q5_k_m", "gguf_q4_k_m")
    val BACKENDS = listOf("auto", "mlx", "hf-cuda", "hf-rocm", "hf-cpu")
    val PRESETS = listOf("quick", "balanced", "thorough")
    val PROFILES = listOf("auto", "mlx", "hf-cu130", "hf-cu126", "hf-rocm72", "hf-cpu")
    val OPTIMIZERS = listOf("auto", "adamw", "adamw_8bit", "adafactor", "sgd")
    val SCHEDULERS = listOf("cosine", "linear", "constant", "constant_with_warmup")
    val QUANT_TYPES = listOf("nf4", "fp4")
    val PRECISIONS = listOf("auto", "bf16", "fp16", "fp32")
    val LOSS_ON = listOf("assistant", "completion", "all")
    val OVERLENGTH = listOf("drop", "truncate")
    val TASKS = listOf("chat", "completion")
    val PREFERENCE_LOSS_TYPES = listOf("sigmoid", "ipo", "hinge", "robust")
    val MESSAGE_ROLES = listOf("system", "user", "assistant")

    val BASE_SOURCES = listOf("hf", "path", "registry")
    val DATA_SOURCES = listOf("path", "dataset", "hf")
    /**
     * Holds every `DATA_SOURCES` value plus `split` and `none`, so evaluation can take the same
     * sources as training data and two more.
     */
    val EVAL_SOURCES = listOf("path", "dataset", "hf", "split", "none")
    val CHAT_TEMPLATE_SOURCES = listOf("base", "chatml", "inline")

    /** Which objectives can train on which dataset formats. */
    val FORMATS_FOR_OBJECTIVE: Map<String, Set<String>> = mapOf(
        "sft" to setOf("chat", "prompt_completion", "text", "alpaca"),
        "dpo" to setOf("preference"),
        "orpo" to setOf("preference"),
        "kto" to setOf("unpaired_preference"),
    )

    /** Default values of the v1 schema. */
    object Defaults {
        const val PRESET = "balanced"
        const val MAX_SEQ_LEN = 2048
        const val LORA_R = 16
        const val LORA_DROPOUT = 0.05
        // Both default entries are members of the top-level `ARTIFACTS` list, so the default
        // passes a membership check against it.
        val ARTIFACTS = listOf("adapter", "gguf_q4_k_m")
        const val EVAL_EVERY_STEPS = 50
        const val SAMPLES_FROM_EVAL = 4
        const val SAVE_EVERY_STEPS = 100
        const val KEEP_LAST = 2
        const val SEED = 42
        const val TASK = "chat"
        const val REGISTER = true
        const val BASELINE = true
        const val REQUIRE_ACCELERATOR = true
        const val BACKEND = "auto"
        const val MAX_AUTO_RESUMES = 3
        const val AUTO_RESUME = true

        /** The loss-on default depends on format (completion-only for alpaca/prompt_completion). */
        fun lossOn(format: String?): String = when (format) {
            "alpaca", "prompt_completion" -> "completion"
            "chat" -> "assistant"
            else -> "all"
        }
    }

    /** A pinned revision is a full 40-character lowercase hex commit SHA. */
    private val HEX40 = Regex("[0-9a-f]{40}")

    /**
     * A null revision returns false without reaching the regex. `Regex.matches` requires the whole
     * string to match, so 41 hex characters, a 40-character prefix with trailing text, or
     * uppercase letters all return false.
     */
    fun isPinnedRevision(revision: String?): Boolean =
        revision != null && HEX40.matches(revision)
}
