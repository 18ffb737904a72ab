/*
 * Builds a catalogue of typed lenses over a training spec held as a JSON tree. Each lens pairs a
 * JSON pointer with a read function, which narrows the element found there to a Kotlin type, and a
 * write function, which turns a Kotlin value back into a JSON element. The constructors at the top
 * set the narrowing rule for each type, and every named constant below applies one of them to a
 * fixed pointer. Number checks go through SpecStructuralValidator, so the lenses and the validator
 * share one test for what counts as a JSON number.
 */
package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The [TrainingSpec] lens catalogue: one lens per editable leaf, addressed by its JSON pointer
 * (say `/method/lora/r`). Reads return null on a missing or ill-typed value.
 */
object SpecLenses {

    // ---- typed lens constructors -------------------------------------------------------------

    /** A string leaf; reads null unless the target is a JSON string. */
    fun string(pointer: String) = SpecLens(pointer, { e -> (e as? JsonPrimitive)?.takeIf { it.isString }?.content }, { JsonPrimitive(it) })

    /** A whole-number leaf; reads null for non-integral numbers. */
    fun long(pointer: String) = SpecLens(pointer, { e -> (e as? JsonPrimitive)?.takeIf { isNumber(it) }?.content?.toLongOrNull() }, { JsonPrimitive(it) })

    /** A decimal leaf (JSON has one number type). */
    fun double(pointer: String) = SpecLens(pointer, { e -> (e as? JsonPrimitive)?.takeIf { isNumber(it) }?.content?.toDoubleOrNull() }, { Jcs.numberPrimitive(it) })

    /** A boolean leaf. */
    fun bool(pointer: String) = SpecLens(pointer, { e -> ((e as? JsonPrimitive)?.takeIf { it !is JsonNull && !it.isString }?.content)?.toBooleanStrictOrNull() }, { JsonPrimitive(it) })

    /** A list-of-string leaf (`output.artifacts`, `lineage.tags`). */
    fun stringList(pointer: String) = SpecLens(
        pointer,
        { e -> (e as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content } },
        { JsonArray(it.map { s -> JsonPrimitive(s) }) },
    )

    /** An object-valued leaf (`evaluation.gate`, `output.verify`, `dataset.chat_template`). */
    fun obj(pointer: String) = SpecLens(pointer, { e -> e as? JsonObject }, { it })

    /** A leaf of any shape (`lora.target_modules`, `runtime.devices`, batch size). */
    fun element(pointer: String) = SpecLens(pointer, { it }, { it })

    /**
     * Delegates rather than checking here, so a value the validator accepts as a number is also
     * one the long and double lenses try to parse.
     */
    private fun isNumber(p: JsonPrimitive): Boolean = SpecStructuralValidator.isNumber(p)

    // ---- format / identity --------------------------------------------------------------------

    /** Human-readable name. */
    val NAME: SpecLens<String> = string("/name")

    /** Free-text description. */
    val DESCRIPTION: SpecLens<String> = string("/description")

    /** Spec revision number. */
    val SPEC_REVISION: SpecLens<Long> = long("/spec_revision")

    // ---- base_model ----------------------------------------------------------------------------

    val BASE_MODEL: SpecLens<JsonObject> = obj("/base_model")
    /**
     * These pointers sit under /base_model, so they read null when that object is absent, as well
     * as when the leaf itself is missing or not a string.
     */
    val BASE_SOURCE: SpecLens<String> = string("/base_model/source")
    val BASE_REPO: SpecLens<String> = string("/base_model/repo")
    val BASE_REVISION: SpecLens<String> = string("/base_model/revision")
    val BASE_PATH: SpecLens<String> = string("/base_model/path")
    val BASE_ID: SpecLens<String> = string("/base_model/id")

    /**
     * Uses the object lens, so any non-object value here, including JSON null, reads as null.
     */
    val INIT_ADAPTER: SpecLens<JsonObject> = obj("/init_adapter")

    // ---- dataset -------------------------------------------------------------------------------

    val DATASET_FORMAT: SpecLens<String> = string("/dataset/format")

    /**
     * The object lens reads the whole train block without narrowing its fields; callers must
     * inspect the JsonObject themselves.
     */
    val DATASET_TRAIN: SpecLens<JsonObject> = obj("/dataset/train")

    val DATASET_EVAL: SpecLens<JsonObject> = obj("/dataset/eval")

    /** Maximum example token length. */
    val MAX_SEQ_LEN: SpecLens<Long> = long("/dataset/max_seq_len")

    /**
     * This is a plain string lens, so it does no enum check: any string is returned as it stands.
     */
    val OVERLENGTH: SpecLens<String> = string("/dataset/overlength")

    val LOSS_ON: SpecLens<String> = string("/dataset/loss_on")

    /**
     * The bool lens skips string primitives, so "true" written as a JSON string reads null and
     * only a bare true or false yields a value.
     */
    val PACKING: SpecLens<Boolean> = bool("/dataset/packing")

    val CHAT_TEMPLATE: SpecLens<JsonObject> = obj("/dataset/chat_template")

    val DEDUPE: SpecLens<Boolean> = bool("/dataset/dedupe")

    val MAX_TRAIN_EXAMPLES: SpecLens<Long> = long("/dataset/max_train_examples")

    val ALPACA_COLUMNS: SpecLens<JsonObject> = obj("/dataset/alpaca_columns")

    // ---- method --------------------------------------------------------------------------------

    val OBJECTIVE: SpecLens<String> = string("/method/objective")

    val ADAPTER: SpecLens<String> = string("/method/adapter")

    /**
     * The long lens parses the primitive's text, so r written as 8 reads 8L, but 8.0 reads null
     * because "8.0".toLongOrNull() fails.
     */
    val LORA_R: SpecLens<Long> = long("/method/lora/r")

    /**
     * A whole number such as 16 still reads as 16.0, because the double lens only needs the text
     * to parse as a Double.
     */
    val LORA_ALPHA: SpecLens<Double> = double("/method/lora/alpha")

    val LORA_DROPOUT: SpecLens<Double> = double("/method/lora/dropout")

    /**
     * The element lens returns whatever is stored, so a string, an array or an object all come
     * back unchanged, and the write puts the given element back as it is.
     */
    val LORA_TARGET_MODULES: SpecLens<JsonElement> = element("/method/lora/target_modules")

    val USE_RSLORA: SpecLens<Boolean> = bool("/method/lora/use_rslora")

    val QUANT_TYPE: SpecLens<String> = string("/method/quantization/quant_type")

    val DOUBLE_QUANT: SpecLens<Boolean> = bool("/method/quantization/double_quant")

    val PREFERENCE_BETA: SpecLens<Double> = double("/method/preference/beta")

    val PREFERENCE_LOSS_TYPE: SpecLens<String> = string("/method/preference/loss_type")

    val ALLOW_EXPERIMENTAL: SpecLens<Boolean> = bool("/method/allow_experimental")

    // ---- hyperparameters -----------------------------------------------------------------------

    val PRESET: SpecLens<String> = string("/hyperparameters/preset")

    /**
     * Typed as a decimal, so fractional values such as 1.5 read as they stand, and 2 reads as 2.0.
     */
    val EPOCHS: SpecLens<Double> = double("/hyperparameters/epochs")

    val MAX_STEPS: SpecLens<Long> = long("/hyperparameters/max_steps")

    val LEARNING_RATE: SpecLens<Double> = double("/hyperparameters/learning_rate")

    val LR_SCHEDULER: SpecLens<String> = string("/hyperparameters/lr_scheduler")

    val WARMUP_RATIO: SpecLens<Double> = double("/hyperparameters/warmup_ratio")

    val WARMUP_STEPS: SpecLens<Long> = long("/hyperparameters/warmup_steps")

    /**
     * Read as a raw element rather than a number, so non-numeric forms stored here come through
     * without being rejected by the lens.
     */
    val PER_DEVICE_BATCH_SIZE: SpecLens<JsonElement> = element("/hyperparameters/per_device_batch_size")

    /**
     * A fractional value reads null here, because the long lens parses the number's text with
     * toLongOrNull.
     */
    val GRADIENT_ACCUMULATION_STEPS: SpecLens<Long> = long("/hyperparameters/gradient_accumulation_steps")

    val OPTIMIZER: SpecLens<String> = string("/hyperparameters/optimizer")

    val WEIGHT_DECAY: SpecLens<Double> = double("/hyperparameters/weight_decay")

    val MAX_GRAD_NORM: SpecLens<Double> = double("/hyperparameters/max_grad_norm")

    val PRECISION: SpecLens<String> = string("/hyperparameters/precision")

    val GRADIENT_CHECKPOINTING: SpecLens<Boolean> = bool("/hyperparameters/gradient_checkpointing")

    /**
     * Numbers outside the Long range read null, because toLongOrNull fails on them rather than
     * wrapping.
     */
    val SEED: SpecLens<Long> = long("/hyperparameters/seed")

    // ---- evaluation ----------------------------------------------------------------------------

    val EVAL_EVERY_STEPS: SpecLens<Long> = long("/evaluation/eval_every_steps")

    val BASELINE: SpecLens<Boolean> = bool("/evaluation/baseline")

    val SAMPLES_FROM_EVAL: SpecLens<Long> = long("/evaluation/samples/from_eval")

    /**
     * Left as a raw element, so the lens does not check that the prompts are strings or even an
     * array.
     */
    val SAMPLE_PROMPTS: SpecLens<JsonElement> = element("/evaluation/samples/prompts")

    /**
     * Object lens: the gate block is read whole, and a non-object value reads null.
     */
    val GATE: SpecLens<JsonObject> = obj("/evaluation/gate")

    // ---- checkpointing -------------------------------------------------------------------------

    val SAVE_EVERY_STEPS: SpecLens<Long> = long("/checkpointing/save_every_steps")

    val KEEP_LAST: SpecLens<Long> = long("/checkpointing/keep_last")

    // ---- output --------------------------------------------------------------------------------

    val MODEL_NAME: SpecLens<String> = string("/output/model_name")

    val DISPLAY_NAME: SpecLens<String> = string("/output/display_name")

    /**
     * The string-list read drops non-string entries, so ["a", 1, "b"] reads ["a", "b"]; writing
     * that list back stores only the two strings.
     */
    val ARTIFACTS: SpecLens<List<String>> = stringList("/output/artifacts")

    val REGISTER: SpecLens<Boolean> = bool("/output/register")

    val TASK: SpecLens<String> = string("/output/task")

    /**
     * Reads the verify block only when it is a JSON object.
     */
    val VERIFY: SpecLens<JsonObject> = obj("/output/verify")

    // ---- runtime -------------------------------------------------------------------------------

    val BACKEND: SpecLens<String> = string("/runtime/backend")

    val REQUIRE_ACCELERATOR: SpecLens<Boolean> = bool("/runtime/require_accelerator")

    /**
     * Devices can take any JSON shape here, since the element lens applies no type check.
     */
    val DEVICES: SpecLens<JsonElement> = element("/runtime/devices")

    /**
     * Limits beyond the Long range read null rather than being clamped.
     */
    val MEMORY_LIMIT_BYTES: SpecLens<Long> = long("/runtime/memory_limit_bytes")

    val AUTO_RESUME: SpecLens<Boolean> = bool("/runtime/auto_resume")

    /**
     * A fractional count such as 3.5 reads null, since it does not parse as a whole number.
     */
    val MAX_AUTO_RESUMES: SpecLens<Long> = long("/runtime/max_auto_resumes")

    val PRIORITY: SpecLens<Long> = long("/runtime/priority")

    // ---- lineage -------------------------------------------------------------------------------

    val PARENT_JOB: SpecLens<String> = string("/lineage/parent_job")

    val PARENT_MODEL: SpecLens<String> = string("/lineage/parent_model")

    /**
     * Shares the stringList rules with ARTIFACTS: non-string tags are dropped on read, and a
     * non-array value reads null.
     */
    val TAGS: SpecLens<List<String>> = stringList("/lineage/tags")
}
