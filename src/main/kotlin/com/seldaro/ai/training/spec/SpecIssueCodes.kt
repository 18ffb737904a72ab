/*
 * Defines the string codes that SpecIssue carries in its code field, grouped by the layer that
 * reports them, plus the sets L0, L1 and L2 that tie each code to its layer. L0 holds the three
 * JSON codes and L1 the thirteen schema codes. L2 holds the twenty-four training-semantics and
 * lint-only codes together. A new constant must also be added to the matching set, or a membership
 * test on that set will not recognise it.
 */
package com.seldaro.ai.training.spec

/**
 * Canonical issue codes, grouped by the layer that reports them.
 */
public object SpecIssueCodes {
    // JSON layer
    public const val JSON_INVALID: String = "json_invalid"
    /**
     * The string values, not the constant names, are what a serialized SpecIssue stores as its
     * code. Renaming a constant leaves the output unchanged, but editing a value changes the code
     * that readers of the output see.
     */
    public const val JSON_DUPLICATE_KEY: String = "json_duplicate_key"
    public const val JSON_LONE_SURROGATE: String = "json_lone_surrogate"

    // Schema layer
    public const val UNKNOWN_PROPERTY: String = "unknown_property"
    /**
     * Every code from here through SPEC_REVISION_UNSUPPORTED is a member of L1, and no other set
     * contains them.
     */
    public const val REQUIRED_MISSING: String = "required_missing"
    public const val TYPE_MISMATCH: String = "type_mismatch"
    public const val ENUM_INVALID: String = "enum_invalid"
    public const val CONST_MISMATCH: String = "const_mismatch"
    public const val PATTERN_MISMATCH: String = "pattern_mismatch"
    public const val OUT_OF_RANGE: String = "out_of_range"
    public const val LENGTH_INVALID: String = "length_invalid"
    public const val ARRAY_INVALID: String = "array_invalid"
    public const val VARIANT_INVALID: String = "variant_invalid"
    public const val NUMBER_PRECISION: String = "number_precision"
    public const val SPEC_VERSION_UNSUPPORTED: String = "spec_version_unsupported"
    public const val SPEC_REVISION_UNSUPPORTED: String = "spec_revision_unsupported"

    // Training semantics layer (lint)
    public const val OBJECTIVE_FORMAT_MISMATCH: String = "objective_format_mismatch"
    /**
     * Every code in this group belongs to L2. A code does not fix its severity: each SpecIssue
     * carries its own severity, so the same code can appear as an error or as a lesser finding.
     */
    public const val EPOCHS_XOR_MAX_STEPS: String = "epochs_xor_max_steps"
    public const val WARMUP_XOR: String = "warmup_xor"
    public const val TEXT_CANNOT_MASK: String = "text_cannot_mask"
    public const val LOSS_ON_FORMAT_MISMATCH: String = "loss_on_format_mismatch"
    public const val PACKING_WITH_PREFERENCE: String = "packing_with_preference"
    public const val ORPO_REQUIRES_EXPERIMENTAL: String = "orpo_requires_experimental"
    public const val MLX_PREFERENCE_REQUIRES_EXPERIMENTAL: String = "mlx_preference_requires_experimental"
    public const val BACKEND_OBJECTIVE_UNSUPPORTED: String = "backend_objective_unsupported"
    public const val OPTIMIZER_BACKEND_UNSUPPORTED: String = "optimizer_backend_unsupported"
    public const val GGUF_LORA_INCOMPATIBLE: String = "gguf_lora_incompatible"
    public const val REGISTER_NEEDS_GGUF: String = "register_needs_gguf"
    public const val CPU_REQUIRES_OPTIN: String = "cpu_requires_optin"
    public const val GATE_NEEDS_BASELINE: String = "gate_needs_baseline"
    public const val EVAL_NONE_WITH_GATE: String = "eval_none_with_gate"
    public const val INIT_ADAPTER_ADAPTER_MISMATCH: String = "init_adapter_adapter_mismatch"
    public const val MULTI_DEVICE_UNSUPPORTED: String = "multi_device_unsupported"
    public const val UNPINNED_REVISION: String = "unpinned_revision"

    // Lint-only "ignored" warnings
    public const val LORA_PARAMS_IGNORED: String = "lora_params_ignored"
    /**
     * These warnings sit under their own heading but have no set of their own. They are listed in
     * L2 alongside the semantics codes, so a check against L2 cannot tell the two groups apart.
     */
    public const val QUANTIZATION_IGNORED: String = "quantization_ignored"
    public const val SAMPLES_NEED_EVAL: String = "samples_need_eval"
    public const val CHECKPOINT_NEVER: String = "checkpoint_never"
    public const val ALPACA_COLUMNS_IGNORED: String = "alpaca_columns_ignored"
    public const val ORPO_EXPERIMENTAL: String = "orpo_experimental"

    // Codes of the JSON layer
    public val L0: Set<String> = setOf(JSON_INVALID, JSON_DUPLICATE_KEY, JSON_LONE_SURROGATE)

    // Codes of the schema layer
    public val L1: Set<String> = setOf(
        UNKNOWN_PROPERTY, REQUIRED_MISSING, TYPE_MISMATCH, ENUM_INVALID, CONST_MISMATCH,
        PATTERN_MISMATCH, OUT_OF_RANGE, LENGTH_INVALID, ARRAY_INVALID, VARIANT_INVALID,
        NUMBER_PRECISION, SPEC_VERSION_UNSUPPORTED, SPEC_REVISION_UNSUPPORTED,
    )

    // Codes of the training semantics (lint) layer
    public val L2: Set<String> = setOf(
        OBJECTIVE_FORMAT_MISMATCH, EPOCHS_XOR_MAX_STEPS, WARMUP_XOR, TEXT_CANNOT_MASK,
        LOSS_ON_FORMAT_MISMATCH, PACKING_WITH_PREFERENCE, ORPO_REQUIRES_EXPERIMENTAL,
        MLX_PREFERENCE_REQUIRES_EXPERIMENTAL, BACKEND_OBJECTIVE_UNSUPPORTED,
        OPTIMIZER_BACKEND_UNSUPPORTED, GGUF_LORA_INCOMPATIBLE, REGISTER_NEEDS_GGUF,
        CPU_REQUIRES_OPTIN, GATE_NEEDS_BASELINE, EVAL_NONE_WITH_GATE,
        INIT_ADAPTER_ADAPTER_MISMATCH, MULTI_DEVICE_UNSUPPORTED, UNPINNED_REVISION,
        LORA_PARAMS_IGNORED, QUANTIZATION_IGNORED, SAMPLES_NEED_EVAL, CHECKPOINT_NEVER,
        ALPACA_COLUMNS_IGNORED, ORPO_EXPERIMENTAL,
    )
}
