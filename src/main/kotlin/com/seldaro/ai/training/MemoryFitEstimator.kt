package com.seldaro.ai.training

import kotlin.math.cbrt
import kotlin.math.max
import kotlin.math.roundToLong
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/*
 * A pre-flight memory-fit estimate: "params × method heuristic" with a few architecture hints.
 *
 * This is deliberately a *heuristic*, not an exact accounting. When no architecture hints are
 * available, [MemoryFitEstimator.estimate] still computes from the defaults below and marks the
 * result `confidence = LOW`.
 */

/**
 * `LOW` = hidden size or layer count was not supplied (the estimate is a params-only heuristic).
 * `MEDIUM` = both hidden size and layer count were supplied.
 */
@Serializable
enum class EstimateConfidence { LOW, MEDIUM }

@Serializable
data class Estimate(
    val peakBytes: Long,
    val diskBytes: Long,
    val perCheckpointBytes: Long? = null,
    val confidence: EstimateConfidence,
    val basis: String,
)

object MemoryFitEstimator {
    const val GIB: Long = 1L shl 30

    // GGUF quant → effective bytes/param. gguf_lora's disk is computed separately from the
    // adapter's trainable params, not from these.
    val QUANT_BYTES_PER_PARAM: Map<String, Double> = mapOf(
        "gguf_f16" to 2.0,
        "gguf_bf16" to 2.0,
        "gguf_q8_0" to 1.07,
        "gguf_q6_k" to 0.82,
        "gguf_q5_k_m" to 0.72,
        "gguf_q4_k_m" to 0.61,
    )

    private val QLORA_BYTES_PER_PARAM = 0.56  // 4-bit quantized base weights
    private const val LORA_TRAINABLE_FRACTION_R16 = 0.0052  // r=16 over a typical transformer's linear layers
    private val FRAMEWORK_OVERHEAD = 1L * GIB
    private const val FRAGMENTATION = 1.10
    private const val DEFAULT_VOCAB = 128_000

    fun estimate(input: MemoryFitInput): Estimate {
        // A zero or negative paramCount is treated as 1.
        val p = input.paramCount.coerceAtLeast(1L)
        val isFull = input.adapter == "full"
        val isQlora = input.adapter == "qlora"
        // Confidence needs both width and depth. vocabSize never affects it.
        val hasHints = input.arch.hiddenSize != null && input.arch.numLayers != null

        val hidden = (input.arch.hiddenSize ?: heuristicHidden(p.toDouble())).toDouble()
        val layers = (input.arch.numLayers ?: heuristicLayers(p.toDouble())).toDouble()
        val vocab = (input.arch.vocabSize ?: DEFAULT_VOCAB).toDouble()

        // 1. base weights
        val weights = p * if (isQlora) QLORA_BYTES_PER_PARAM else 2.0

        // 2. gradients + optimizer state + fp32 master copy, on trainable params only
        val trainable = if (isFull) p.toDouble() else loraTrainable(p.toDouble(), input.loraR)
        val optBytes = optimizerBytesPerParam(input.optimizer)
        // per trainable param: bf16 grad (2B) + fp32 update-buffer (4B) + optimizer state
        // (+ fp32 master copy 4B when freezing the base in bf16)
        val perTrainable = if (isFull) 2.0 + 4.0 + optBytes else (4.0 + 4.0 + optBytes)
        // Example: 7e9 params with LoRA r=16 gives 36.4M trainable params. At 16 bytes each with
        // the auto optimizer, that is about 582 MB.
        val gradOpt = trainable * perTrainable

        // 3. activations — dominates for long sequences unless checkpointing
        val isPreference = input.objective == "dpo" || input.objective == "kto" || input.objective == "orpo"
        // Preference objectives count two forwards per example. This doubles the tokens feeding
        // both activations and logits.
        val forwards = if (isPreference) 2 else 1
        val bsEff = (input.perDeviceBatchSize.coerceAtLeast(1)) * forwards
        val tokens = bsEff.toDouble() * input.maxSeqLen.coerceAtLeast(1)
        val activations = if (input.gradientCheckpointing) {
            // Example: 2048 tokens, hidden 4096 and 32 layers gives 0.5 GiB of bf16 checkpoints
            // plus about 0.27 GiB for the live layer. Without checkpointing the same input gives
            // about 8.5 GiB.
            tokens * hidden * 2.0 * layers + tokens * hidden * 34.0  // one checkpoint per layer + one live layer
        } else {
            tokens * hidden * 34.0 * layers
        }

        // 4. logits + log-softmax forward and grad (fp32)
        val logits = tokens * vocab * 4.0

        // 5. DPO/KTO with a full adapter hold a reference model
        val reference = if (isFull && (input.objective == "dpo" || input.objective == "kto")) p * 2.0 else 0.0

        // The reference copy is added only for a full adapter with dpo or kto, never for orpo.
        // Logits alone are 2048 × 128000 × 4 ≈ 0.98 GiB at the default vocab.
        val fixed = weights + gradOpt + activations + logits + reference + FRAMEWORK_OVERHEAD.toDouble()
        // The 10% margin also scales the fixed framework overhead.
        val peakBytes = (fixed * FRAGMENTATION).roundToLong()

        val diskBytes = diskBytes(input, p.toDouble(), trainable, optBytes)

        return Estimate(
            peakBytes = peakBytes,
            diskBytes = diskBytes,
            confidence = if (hasHints) EstimateConfidence.MEDIUM else EstimateConfidence.LOW,
            basis = if (hasHints) "params×method heuristic with architecture hints"
            else "params×method heuristic",
        )
    }

    /**
     * Estimate directly from a `TrainingSpec` JSON object — reads
     * `method.objective`, `method.adapter`, `dataset.max_seq_len`, `hyperparameters`,
     * `output.artifacts`, etc., without needing a typed deserialization of the whole spec.
     */
    fun estimate(spec: JsonObject, paramCount: Long, arch: ArchHints = ArchHints()): Estimate {
        val method = spec.obj("method")
        val hyper = spec.obj("hyperparameters")
        // Non-string entries are dropped. A missing array uses the defaults, but an explicit empty
        // array stays empty and adds no GGUF disk.
        val artifacts = (spec.obj("output")?.get("artifacts") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
            ?: listOf("adapter", "gguf_q4_k_m")

        val input = MemoryFitInput(
            paramCount = paramCount,
            objective = method.str("objective") ?: "sft",
            adapter = method.str("adapter") ?: "lora",
            maxSeqLen = spec.obj("dataset").num("max_seq_len")?.toInt() ?: 2048,
            perDeviceBatchSize = hyper.num("per_device_batch_size")?.toInt() ?: 1,
            gradientCheckpointing = (hyper?.get("gradient_checkpointing") as? JsonPrimitive)
                ?.content?.toBooleanStrictOrNull() ?: true,
            optimizer = hyper.str("optimizer") ?: "auto",
            loraR = method?.obj("lora").num("r")?.toInt() ?: 16,
            artifacts = artifacts,
            keepLast = spec.obj("checkpointing").num("keep_last")?.toInt() ?: 2,
            keepMerged = artifacts.contains("merged_hf"),
            arch = arch,
        )
        return estimate(input)
    }

    /** Compare a peak estimate against a target device's currently-available bytes. */
    fun verdict(estimate: Estimate, availableBytes: Long?, reserveBytes: Long = 0L): FitVerdict {
        if (availableBytes == null) return FitVerdict.UNKNOWN
        val budget = availableBytes - reserveBytes
        // Example: 24 GiB available with a 2 GiB reserve leaves a 22 GiB budget. TIGHT then starts
        // above about 18.7 GiB.
        if (budget <= 0L || estimate.peakBytes > budget) return FitVerdict.DOES_NOT_FIT
        return if (estimate.peakBytes > (budget * 0.85)) FitVerdict.TIGHT else FitVerdict.FITS
    }

    private fun diskBytes(input: MemoryFitInput, p: Double, trainable: Double, optBytes: Double): Long {
        val isFull = input.adapter == "full"
        val base = p * 2.0

        // checkpoint: full → bf16 weights + optimizer state; adapter/qlora → fp32
        // adapter + optimizer state.
        val perCheckpoint = if (isFull) p * (2.0 + optBytes) else trainable * (4.0 + optBytes)
        // keep_last of 0 or less still counts one checkpoint.
        val checkpoints = perCheckpoint * input.keepLast.coerceAtLeast(1)

        // merged model is needed only when a GGUF is produced or keep_merged is set.
        val ggufArtifacts = input.artifacts.filter { QUANT_BYTES_PER_PARAM.containsKey(it) }
        // Any GGUF output counts a merged bf16 copy and a separate f16 intermediate. gguf_lora is
        // not in the quant map, so it triggers neither.
        val mergedDisk = if (ggufArtifacts.isNotEmpty() || input.keepMerged) p * 2.0 else 0.0
        val f16Intermediate = if (ggufArtifacts.isNotEmpty()) p * 2.0 else 0.0
        // gguf_f16 is skipped here because the intermediate already counts its bytes.
        val quantDisk = ggufArtifacts.filter { it != "gguf_f16" }
            .sumOf { p * (QUANT_BYTES_PER_PARAM[it] ?: 0.0) }
        val ggufLoraDisk = if (input.artifacts.contains("gguf_lora")) trainable * 2.0 else 0.0

        val total = base + checkpoints + mergedDisk + f16Intermediate + quantDisk + ggufLoraDisk
        return (total * FRAGMENTATION).roundToLong()
    }

    // r=16 trainable fraction scaled linearly with rank, clamped.
    private fun loraTrainable(p: Double, r: Int): Double =
        p * LORA_TRAINABLE_FRACTION_R16 * (r.coerceAtLeast(1) / 16.0)

    private fun optimizerBytesPerParam(optimizer: String): Double = when (optimizer) {
        "adamw_8bit" -> 2.0
        "adafactor" -> 4.0
        "sgd" -> 4.0
        else -> 8.0  // auto and anything else — fp32 m + v
    }

    // Heuristic hidden-size/layer-count estimate from parameter count, for when no explicit
    // ArchHints are supplied. A rough power-law fit to common transformer sizes — real models
    // deviate, which is why this yields a LOW-confidence estimate.
    private fun heuristicHidden(p: Double): Int {
        // Example: 7e9 params gives cbrt(7e9 / 0.12) ≈ 3878. The 256 floor keeps tiny or
        // zero-sized inputs from yielding a near-zero width.
        val hidden = cbrt(p / 0.12)
        return max(256.0, hidden).roundToLong().toInt()
    }

    private fun heuristicLayers(p: Double): Int {
        val hidden = heuristicHidden(p)
        // Depth is tied to the estimated width, so 3878 gives 38.78, which rounds to 39 layers.
        // Width is Int, so the 100.0 forces floating division.
        return max(2.0, (hidden / 100.0)).roundToLong().toInt()
    }

    private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
    private fun JsonObject?.str(key: String): String? =
        this?.let { (it[key] as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
    /**
     * Quoted numbers are rejected, so "2048" as a string falls back to the default. The callers'
     * toInt() truncates fractions.
     */
    private fun JsonObject?.num(key: String): Double? =
        (this?.get(key) as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toDoubleOrNull()
}
