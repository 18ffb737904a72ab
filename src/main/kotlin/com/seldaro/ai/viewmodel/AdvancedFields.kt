/*
 * Catalogues every advanced training-spec setting the editor form offers, as a fixed list of
 * titled groups whose order is the form order. Each entry is an AdvancedField that ties a JSON
 * pointer in the TrainingSpecDraft to a label, a value kind, optional choices from SpecValues, and
 * range and default hints. The form reads a field's current value through AdvancedField.display
 * and turns typed text back into JSON with AdvancedField.parse, both keyed by the same pointer.
 * GROUPS drives grouped rendering, and ALL serves callers that need every field without the
 * grouping.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.SpecValues

/**
 * Every advanced knob, by group, in form order.
 */
object AdvancedFields {
    /**
     * Titles are plain pair keys, not map keys, so lookup by title is a linear scan and order is
     * kept exactly as written. CHOICE entries pass their SpecValues list as the fourth positional
     * argument, and every other entry leaves choices empty. The range and defaultText strings are
     * only display hints: parse checks nothing but JSON number grammar for INT and NUMBER, and
     * strict true or false for BOOL. For example, batch size per device is INT, and the range text
     * allows "auto". Typing "8" passes the number pattern and is stored as the unquoted literal 8.
     * Typing "auto" fails the pattern, so it is stored as the JSON string "auto". Typing "yes"
     * into a BOOL field such as Packing is likewise kept as the string "yes".
     */
    val GROUPS: List<Pair<String, List<AdvancedField>>> = listOf(
        "Length" to listOf(
            AdvancedField("/hyperparameters/epochs", "Epochs", FieldKind.NUMBER, range = "(0, 100]"),
            AdvancedField("/hyperparameters/max_steps", "Max steps", FieldKind.INT, range = "≥ 1; not with epochs"),
            AdvancedField(
                "/dataset/max_train_examples",
                "Max train examples",
                FieldKind.INT,
                range = "≥ 1 (seeded subsample)",
            ),
        ),
        "Optimisation" to listOf(
            AdvancedField("/hyperparameters/learning_rate", "Learning rate", FieldKind.NUMBER, range = "(0, 0.01]"),
            AdvancedField(
                "/hyperparameters/lr_scheduler",
                "LR scheduler",
                FieldKind.CHOICE,
                SpecValues.SCHEDULERS,
            ),
            AdvancedField("/hyperparameters/warmup_ratio", "Warmup ratio", FieldKind.NUMBER, range = "[0, 0.5]"),
            AdvancedField(
                "/hyperparameters/warmup_steps",
                "Warmup steps",
                FieldKind.INT,
                range = "≥ 0; not with warmup ratio",
            ),
            AdvancedField(
                "/hyperparameters/per_device_batch_size",
                "Batch size per device",
                FieldKind.INT,
                range = "1–512, or \"auto\"",
                defaultText = "auto",
            ),
            AdvancedField(
                "/hyperparameters/gradient_accumulation_steps",
                "Gradient accumulation",
                FieldKind.INT,
                range = "1–1024",
            ),
            AdvancedField(
                "/hyperparameters/optimizer",
                "Optimizer",
                FieldKind.CHOICE,
                SpecValues.OPTIMIZERS,
            ),
            AdvancedField("/hyperparameters/weight_decay", "Weight decay", FieldKind.NUMBER, range = "[0, 1]"),
            AdvancedField("/hyperparameters/max_grad_norm", "Max grad norm", FieldKind.NUMBER, range = "(0, 1000]"),
            AdvancedField(
                "/hyperparameters/precision",
                "Precision",
                FieldKind.CHOICE,
                SpecValues.PRECISIONS,
            ),
            AdvancedField("/hyperparameters/gradient_checkpointing", "Gradient checkpointing", FieldKind.BOOL),
            AdvancedField("/hyperparameters/seed", "Seed", FieldKind.INT, range = "0–2147483647", defaultText = "42"),
        ),
        "Adapter" to listOf(
            AdvancedField("/method/lora/r", "LoRA rank r", FieldKind.INT, range = "1–512", defaultText = "16"),
            AdvancedField("/method/lora/alpha", "LoRA alpha", FieldKind.NUMBER, range = "(0, 4096]; default 2r"),
            AdvancedField("/method/lora/dropout", "LoRA dropout", FieldKind.NUMBER, range = "[0, 0.5]", defaultText = "0.05"),
            AdvancedField("/method/lora/use_rslora", "rsLoRA", FieldKind.BOOL),
            AdvancedField(
                "/method/quantization/quant_type",
                "QLoRA quant type",
                FieldKind.CHOICE,
                SpecValues.QUANT_TYPES,
            ),
            AdvancedField("/method/quantization/double_quant", "QLoRA double quant", FieldKind.BOOL),
            AdvancedField(
                "/method/preference/beta",
                "Preference beta",
                FieldKind.NUMBER,
                range = "(0, 10]",
                defaultText = "0.1",
            ),
            AdvancedField(
                "/method/preference/loss_type",
                "Preference loss",
                FieldKind.CHOICE,
                SpecValues.PREFERENCE_LOSS_TYPES,
            ),
            AdvancedField("/method/kto/desirable_weight", "KTO desirable weight", FieldKind.NUMBER, range = "(0, 100]"),
            AdvancedField("/method/kto/undesirable_weight", "KTO undesirable weight", FieldKind.NUMBER, range = "(0, 100]"),
        ),
        "Data" to listOf(
            AdvancedField(
                "/dataset/max_seq_len",
                "Max sequence length",
                FieldKind.INT,
                range = "128–131072",
                defaultText = "2048",
            ),
            AdvancedField(
                "/dataset/overlength",
                "Over-length rows",
                FieldKind.CHOICE,
                SpecValues.OVERLENGTH,
            ),
            AdvancedField("/dataset/loss_on", "Loss on", FieldKind.CHOICE, SpecValues.LOSS_ON),
            AdvancedField("/dataset/packing", "Packing", FieldKind.BOOL),
            AdvancedField("/dataset/dedupe", "Remove duplicates", FieldKind.BOOL),
        ),
        "Evaluation" to listOf(
            AdvancedField(
                "/evaluation/eval_every_steps",
                "Eval every N steps",
                FieldKind.INT,
                range = "≥ 1",
                defaultText = "50",
            ),
            AdvancedField("/evaluation/baseline", "Baseline eval before step 1", FieldKind.BOOL),
            AdvancedField(
                "/evaluation/gate/max_eval_loss",
                "Gate: max eval loss",
                FieldKind.NUMBER,
                range = "(0, 100]",
            ),
            AdvancedField(
                "/evaluation/gate/min_improvement_pct",
                "Gate: min improvement %",
                FieldKind.NUMBER,
                range = "[0, 100]; needs baseline",
            ),
        ),
        "Checkpoints" to listOf(
            AdvancedField(
                "/checkpointing/save_every_steps",
                "Checkpoint every N steps",
                FieldKind.INT,
                range = "≥ 10",
                defaultText = "100",
            ),
            AdvancedField("/checkpointing/keep_last", "Keep last N checkpoints", FieldKind.INT, range = "1–10", defaultText = "2"),
        ),
        "Runtime" to listOf(
            AdvancedField(
                "/runtime/memory_limit_bytes",
                "Memory limit (bytes)",
                FieldKind.INT,
                range = "≥ 1 GiB; default MemTotal − reserve",
            ),
            AdvancedField("/runtime/auto_resume", "Resume automatically", FieldKind.BOOL),
            AdvancedField("/runtime/max_auto_resumes", "Max automatic resumes", FieldKind.INT, range = "0–5", defaultText = "3"),
            AdvancedField("/runtime/priority", "Queue priority", FieldKind.INT, range = "−10–10", defaultText = "0"),
        ),
    )

    /**
     * Flattens GROUPS in group order, then field order, giving 40 entries (3 + 12 + 10 + 5 + 4 + 2
     * + 4), with epochs first and queue priority last. Object properties are initialised top to
     * bottom, so this line has to stay below GROUPS; placed above it, GROUPS would still be null
     * when flatMap runs.
     */
    val ALL: List<AdvancedField> = GROUPS.flatMap { it.second }
}
