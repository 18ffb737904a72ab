/*
 * Checks a spec's JSON tree against a fixed description of the expected shape, built from small
 * Shape values nested into one schema object. validate walks the tree from the root and collects
 * every issue rather than stopping at the first, then adds the version and revision checks. Each
 * issue carries a slash-separated path from the root, such as /dataset/train/repo, so callers can
 * point at the offending value.
 */
package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * The structural layer (L1) of spec validation: the document's shape against the training-spec
 * schema of [SpecValues] — known properties, required sections, JSON types and enum values.
 */
object SpecStructuralValidator {

    /**
     * The value kinds a schema node can demand. Both check and expected match on every one of
     * them.
     */
    private sealed interface Shape
    private data object Str : Shape
    private data object Int_ : Shape
    private data object Num : Shape
    private data object Bool : Shape
    private data object StrList : Shape
    /**
     * Matches every value, including null, and its contents are never inspected.
     */
    private data object Any_ : Shape
    /**
     * The value must be a string first; it is compared against values only after that type check
     * passes.
     */
    private data class OneOf(val values: List<String>) : Shape
    /**
     * An open object allows keys that are absent from fields and does not check their values. A
     * closed object reports each such key as unknown.
     */
    private data class Obj(val fields: Map<String, Shape>, val required: Set<String> = emptySet(), val open: Boolean = false) : Shape

    /**
     * Shared by dataset.train and dataset.eval. It is open, so a source can carry keys beyond
     * those listed.
     */
    private val SOURCE = Obj(
        mapOf("source" to Str, "repo" to Str, "revision" to Str, "path" to Str, "id" to Str, "split" to Str),
        open = true,
    )

    /**
     * Only the four root keys in the required set must be present. Any other section may be left
     * out, but when it is given it must match its shape.
     */
    private val SCHEMA = Obj(
        mapOf(
            "\$schema" to Str,
            "spec_version" to Int_,
            "spec_revision" to Int_,
            "name" to Str,
            "description" to Str,
            "base_model" to Obj(mapOf("source" to OneOf(SpecValues.BASE_SOURCES), "repo" to Str, "revision" to Str, "path" to Str, "id" to Str), setOf("source")),
            "init_adapter" to Obj(mapOf("id" to Str)),
            "dataset" to Obj(
                mapOf(
                    "format" to OneOf(SpecValues.DATASET_FORMATS), "train" to SOURCE, "eval" to SOURCE,
                    "max_seq_len" to Int_, "overlength" to OneOf(SpecValues.OVERLENGTH), "loss_on" to OneOf(SpecValues.LOSS_ON),
                    "packing" to Bool, "chat_template" to Obj(mapOf("source" to OneOf(SpecValues.CHAT_TEMPLATE_SOURCES)), open = true),
                    "dedupe" to Bool, "max_train_examples" to Int_, "alpaca_columns" to Obj(emptyMap(), open = true),
                ),
                setOf("format", "train"),
            ),
            "method" to Obj(
                mapOf(
                    "objective" to OneOf(SpecValues.OBJECTIVES), "adapter" to OneOf(SpecValues.ADAPTERS),
                    "lora" to Obj(mapOf("r" to Int_, "alpha" to Num, "dropout" to Num, "target_modules" to Any_, "use_rslora" to Bool)),
                    "quantization" to Obj(mapOf("quant_type" to OneOf(SpecValues.QUANT_TYPES), "double_quant" to Bool)),
                    "preference" to Obj(mapOf("beta" to Num, "loss_type" to OneOf(SpecValues.PREFERENCE_LOSS_TYPES))),
                    "allow_experimental" to Bool,
                ),
            ),
            "hyperparameters" to Obj(
                mapOf(
                    "preset" to OneOf(SpecValues.PRESETS), "epochs" to Num, "max_steps" to Int_, "learning_rate" to Num,
                    "lr_scheduler" to OneOf(SpecValues.SCHEDULERS), "warmup_ratio" to Num, "warmup_steps" to Int_,
                    "per_device_batch_size" to Any_, "gradient_accumulation_steps" to Int_, "optimizer" to OneOf(SpecValues.OPTIMIZERS),
                    "weight_decay" to Num, "max_grad_norm" to Num, "precision" to OneOf(SpecValues.PRECISIONS),
                    "gradient_checkpointing" to Bool, "seed" to Int_,
                ),
            ),
            "evaluation" to Obj(
                mapOf(
                    "eval_every_steps" to Int_, "baseline" to Bool,
                    "samples" to Obj(mapOf("from_eval" to Int_, "prompts" to Any_)),
                    "gate" to Obj(mapOf("min_improvement_pct" to Num)),
                ),
            ),
            "checkpointing" to Obj(mapOf("save_every_steps" to Int_, "keep_last" to Int_)),
            "output" to Obj(
                mapOf(
                    "model_name" to Str, "display_name" to Str, "artifacts" to StrList, "register" to Bool,
                    "task" to OneOf(SpecValues.TASKS), "verify" to Obj(emptyMap(), open = true),
                ),
            ),
            "runtime" to Obj(
                mapOf(
                    "backend" to OneOf(SpecValues.BACKENDS), "require_accelerator" to Bool, "devices" to Any_,
                    "memory_limit_bytes" to Int_, "auto_resume" to Bool, "max_auto_resumes" to Int_, "priority" to Int_,
                ),
            ),
            "lineage" to Obj(mapOf("parent_job" to Str, "parent_model" to Str, "tags" to StrList)),
        ),
        setOf("spec_version", "name", "base_model", "dataset"),
    )

    /** Every structural issue of [root]; empty for a well-formed spec. */
    fun validate(root: JsonElement, supportedRevision: Int = SpecValues.SPEC_REVISION): List<SpecIssue> {
        val out = mutableListOf<SpecIssue>()
        // The shape walk runs first and has already reported a spec_version of the wrong type, so
        // the checks below skip such a value.
        check(root, SCHEMA, "", out)
        if (root is JsonObject) {
            // Only a numeric spec_version is compared. For example, 2 against a supported 1 yields
            // an unsupported error, while 1.5 fails toLongOrNull and is covered by its type error
            // alone.
            val version = (root["spec_version"] as? JsonPrimitive)?.takeIf { isNumber(it) }?.content?.toLongOrNull()
            if (root["spec_version"] != null && version != null && version != SpecValues.SPEC_VERSION.toLong()) {
                out += error("/spec_version", SpecIssueCodes.SPEC_VERSION_UNSUPPORTED, "spec_version $version is not supported; this app reads ${SpecValues.SPEC_VERSION}")
            }
            val revision = (root["spec_revision"] as? JsonPrimitive)?.takeIf { isNumber(it) }?.content?.toLongOrNull()
            // Revisions up to supportedRevision are accepted. Only a newer one is an error, so a
            // revision 3 spec fails when 2 is supported.
            if (revision != null && revision > supportedRevision) {
                out += error("/spec_revision", SpecIssueCodes.SPEC_REVISION_UNSUPPORTED, "spec_revision $revision is newer than the supported $supportedRevision")
            }
        }
        return out
    }

    private fun check(element: JsonElement, shape: Shape, path: String, out: MutableList<SpecIssue>) {
        // ok only says whether the element has the right JSON type. Enum values and object
        // contents are checked afterwards.
        val ok = when (shape) {
            Any_ -> true
            Str -> element is JsonPrimitive && element.isString
            // booleanOrNull is null for any unquoted primitive other than true or false, so a
            // number fails here.
            Bool -> element is JsonPrimitive && !element.isString && element.booleanOrNull != null
            Num -> element is JsonPrimitive && isNumber(element)
            // Text such as 3 parses as a Long, but 3.5 and 3e2 do not, so those values are type
            // mismatches for integer fields.
            Int_ -> element is JsonPrimitive && isNumber(element) && element.content.toLongOrNull() != null
            StrList -> element is JsonArray && element.all { it is JsonPrimitive && it.isString }
            is OneOf -> element is JsonPrimitive && element.isString
            is Obj -> element is JsonObject
        }
        if (!ok) {
            // A wrong type stops the walk at this node, so a mistyped section produces one issue
            // and none for its children.
            out += error(path, SpecIssueCodes.TYPE_MISMATCH, "${path.ifEmpty { "the spec" }} must be ${expected(shape)}, not ${typeName(element)}")
            return
        }
        // The cast holds because a OneOf only gets here after passing the string check above.
        if (shape is OneOf && (element as JsonPrimitive).content !in shape.values) {
            out += error(path, SpecIssueCodes.ENUM_INVALID, "'${element.content}' is not one of ${shape.values.joinToString()}")
        }
        if (shape !is Obj) return
        val obj = element as JsonObject
        // Required keys are checked before the children, and each missing key is reported at the
        // path it would have had.
        for (key in shape.required) {
            if (key !in obj) out += error("$path/$key", SpecIssueCodes.REQUIRED_MISSING, "$key is required")
        }
        // Children are visited in the object's key order, each with its key appended to the path.
        // Keys an open object does not list are skipped without any check.
        for ((key, value) in obj) {
            val child = shape.fields[key]
            when {
                child != null -> check(value, child, "$path/$key", out)
                !shape.open -> out += error("$path/$key", SpecIssueCodes.UNKNOWN_PROPERTY, "unknown property '$key'")
            }
        }
    }

    /** True for a JSON number literal (a non-string primitive that is neither boolean nor null). */
    fun isNumber(p: JsonPrimitive): Boolean =
        !p.isString && p !is JsonNull && p.booleanOrNull == null && p.content.toDoubleOrNull() != null

    /** The JSON type name of [element], as issue messages name it. */
    fun typeName(element: JsonElement): String = when (element) {
        is JsonObject -> "an object"
        is JsonArray -> "an array"
        // JsonNull is itself a JsonPrimitive, so this branch must come before the primitive branch
        // or it would never be reached.
        JsonNull -> "null"
        is JsonPrimitive -> when {
            element.isString -> "a string"
            // Any other unquoted primitive that is not a boolean is named a number.
            element.booleanOrNull != null -> "a boolean"
            else -> "a number"
        }
    }

    private fun expected(shape: Shape): String = when (shape) {
        // A OneOf mismatch is described as a string, because only the type is checked at that
        // point.
        Str, is OneOf -> "a string"
        Int_ -> "an integer"
        Num -> "a number"
        Bool -> "a boolean"
        StrList -> "an array of strings"
        is Obj -> "an object"
        Any_ -> "any value"
    }

    /**
     * Every issue this validator raises is an error.
     */
    private fun error(path: String, code: String, message: String) =
        SpecIssue(path = path, code = code, severity = IssueSeverity.ERROR, message = message)
}
