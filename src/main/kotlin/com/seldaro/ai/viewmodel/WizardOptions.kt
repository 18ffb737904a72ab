package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.ArchHints
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.MemoryFitEstimator
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.SpecValues
import com.seldaro.ai.training.spec.TrainingSpecDraft

/**
 * The wizard's option lists, each annotated with *why it is or isn't available* — and, for
 * adapters whose base size is known, with a [FitBadge].
 *
 * Every compatibility rule here is a sentence a person can act on, not a wire rejection.
 */
object WizardOptions {

    /** Shown where a step needs the host report before it can say anything true. */
    private const val NO_REPORT = "Load this host's capabilities first (step 1)."

    /** Every backend the picker may show, with why it is or is not selectable here. */
    fun backends(report: CapabilityReport?): List<WizardOption> =
        SpecValues.BACKENDS.map { backend ->
            when {
                // Without a report nothing true can be said, so every backend is disabled, hf-cpu
                // included.
                report == null -> WizardOption(
                    value = backend,
                    label = WizardLabels.backend(backend),
                    enabled = false,
                    reason = NO_REPORT,
                )

                backend == "auto" -> {
                    // Auto is always resolved with an accelerator required, whatever the draft's
                    // own flag says, so it is offered only when it resolves to an accelerated
                    // backend.
                    val resolved = report.resolveBackend("auto", requireAccelerator = true)
                    if (resolved != null) {
                        WizardOption(
                            value = backend,
                            label = WizardLabels.backend(backend),
                            enabled = true,
                            detail = "uses ${WizardLabels.backend(resolved)} here",
                        )
                    } else {
                        WizardOption(
                            value = backend,
                            label = WizardLabels.backend(backend),
                            enabled = false,
                            reason = report.backendUnavailableReason(requireAccelerator = true, requested = "auto"),
                        )
                    }
                }

                else -> {
                    // Only hf-cpu may resolve without an accelerator; every other explicit backend
                    // must find one.
                    val needAccel = backend != "hf-cpu"
                    val resolved = report.resolveBackend(backend, requireAccelerator = needAccel)
                    if (resolved != null) {
                        WizardOption(
                            value = backend,
                            label = WizardLabels.backend(backend),
                            enabled = true,
                            detail = when (backend) {
                                "hf-cpu" -> "slow; suits bases of 0.6B parameters or less"
                                else -> null
                            },
                        )
                    } else {
                        WizardOption(
                            value = backend,
                            label = WizardLabels.backend(backend),
                            enabled = false,
                            reason = report.backendUnavailableReason(needAccel, backend),
                        )
                    }
                }
            }
        }

    /**
     * Objectives, annotated from the dataset format, the resolved backend, the experiment flag,
     * and the host's supported methods. ORPO, and every objective but SFT on MLX, is flagged
     * *experimental* and gated behind the draft's allow-experimental flag.
     */
    fun objectives(draft: TrainingSpecDraft, report: CapabilityReport?): List<WizardOption> {
        val format = draft.get(SpecLenses.DATASET_FORMAT)
        val backend = requestedBackend(draft)
        // When the draft leaves it unset, an accelerator is required, matching the default used
        // for backend resolution.
        val requireAccelerator = requireAccelerator(draft)
        val allowExperimental = draft.get(SpecLenses.ALLOW_EXPERIMENTAL) == true
        return SpecValues.OBJECTIVES.map { objective ->
            val experimental = objective == "orpo" || (effectiveBackend(report, draft) == "mlx" && objective != "sft")
            // An objective missing from the map gets an empty set, so any chosen format rules it
            // out. While no format is chosen, this rule is skipped.
            val formats = SpecValues.FORMATS_FOR_OBJECTIVE[objective] ?: emptySet()
            // The branches run in order, so only the first applicable sentence is shown. A format
            // mismatch hides the MLX, experimental and host reasons, and the host check runs only
            // once every static rule passes.
            val reason: String? = when {
                format != null && format !in formats ->
                    "${objective.uppercase()} trains on ${formats
                        .joinToString(" or ") { WizardLabels.format(it) }} data; this dataset is ${WizardLabels.format(format)}."
                effectiveBackend(report, draft) == "mlx" && objective == "kto" ->
                    "KTO is not available on MLX — train it on an hf-* backend (e.g. a remote CUDA target)."
                experimental && !allowExperimental ->
                    if (objective == "orpo") {
                        "ORPO is experimental: tick \"Allow experimental methods\" first."
                    } else {
                        "${objective.uppercase()} on MLX runs through mlx-lm-lora and is experimental: " +
                            "tick \"Allow experimental methods\" first."
                    }
                report == null -> NO_REPORT
                else -> {
                    // The objective stays enabled if at least one adapter passes. The adapter step
                    // then disables the ones that fail.
                    val checks = SpecValues.ADAPTERS.map { adapter ->
                        report.checkMethod(backend, objective, adapter, requireAccelerator)
                    }
                    if (checks.any { it.allowed }) null else {
                        // Surface the first reason any adapter gives as representative.
                        checks.firstNotNullOfOrNull { it.reason }
                    }
                }
            }
            WizardOption(
                value = objective,
                label = WizardLabels.objective(objective),
                enabled = reason == null,
                reason = reason,
                experimental = experimental,
            )
        }
    }

    /**
     * Adapters for the chosen objective + backend + host, each with a compact fit badge when the
     * base's parameter count is known.
     */
    fun adapters(
        draft: TrainingSpecDraft,
        report: CapabilityReport?,
        paramCount: Long?,
        arch: ArchHints = ArchHints(),
    ): List<WizardOption> {
        val objective = draft.get(SpecLenses.OBJECTIVE)
        val backend = requestedBackend(draft)
        val requireAccelerator = requireAccelerator(draft)
        return SpecValues.ADAPTERS.map { adapter ->
            val reason: String? = when {
                objective == null -> "Pick an objective first."
                report == null -> NO_REPORT
                else -> {
                    val check = report.checkMethod(backend, objective, adapter, requireAccelerator)
                    if (check.allowed) null else check.reason
                }
            }
            // The badge is computed for disabled adapters too, and each is judged as if that
            // adapter were the one chosen.
            val fit = if (paramCount != null) {
                fitFor(
                    draft.with(SpecLenses.ADAPTER, adapter),
                    report,
                    paramCount,
                    arch,
                )
            } else {
                null
            }
            WizardOption(
                value = adapter,
                label = WizardLabels.adapter(adapter),
                enabled = reason == null,
                reason = reason,
                detail = fit?.label,
            )
        }
    }

    /** Dataset formats, each with the objectives it can train. */
    fun datasetFormats(): List<WizardOption> = SpecValues.DATASET_FORMATS.map { format ->
        val objectives = SpecValues.FORMATS_FOR_OBJECTIVE.filterValues { format in it }.keys
        WizardOption(
            value = format,
            label = WizardLabels.format(format),
            enabled = true,
            detail = "trains ${objectives.joinToString(", ") { it.uppercase() }}",
        )
    }

    /** Artifact kinds, honoring the structural limits on a GGUF LoRA adapter. */
    fun artifacts(draft: TrainingSpecDraft, report: CapabilityReport?): List<WizardOption> {
        val adapter = draft.get(SpecLenses.ADAPTER)
        // No adapter chosen yet counts as adapter-based, so a full fine-tune blocks GGUF LoRA only
        // once "full" is picked.
        val adapterBased = adapter != "full"
        val useRslora = draft.get(SpecLenses.USE_RSLORA) == true
        val mlx = effectiveBackend(report, draft) == "mlx"
        return SpecValues.ARTIFACTS.map { artifact ->
            val reason: String? = when {
                artifact == "gguf_lora" -> {
                    // Every cause is collected so the message names them all at once. For example,
                    // DoRA with rsLoRA on MLX gives "DoRA, rsLoRA, the MLX backend".
                    val ineligible = buildList {
                        if (adapter == "dora") add("DoRA")
                        if (useRslora) add("rsLoRA")
                        if (!adapterBased) add("a full fine-tune")
                        if (mlx) add("the MLX backend")
                    }
                    if (ineligible.isEmpty()) null else
                        "A GGUF LoRA adapter cannot be produced with ${ineligible.joinToString(", ")} — " +
                            "request a merged GGUF (e.g. q4_k_m) instead."
                }
                artifact == "adapter" && adapter == "full" -> "A full fine-tune trains no adapter."
                else -> null
            }
            WizardOption(
                value = artifact,
                label = WizardLabels.artifact(artifact),
                enabled = reason == null,
                reason = reason,
            )
        }
    }

    /** Presets, each with what it means in words. */
    fun presets(): List<WizardOption> = SpecValues.PRESETS.map { preset ->
        WizardOption(
            value = preset,
            label = WizardLabels.preset(preset),
            enabled = true,
            detail = when (preset) {
                "quick" -> "one short pass — a smoke test of the data"
                "balanced" -> "the default"
                else -> "more steps, lower learning rate"
            },
        )
    }

    /** The backend the draft actually asks for, defaulting to `auto`. */
    fun requestedBackend(draft: TrainingSpecDraft): String =
        draft.get(SpecLenses.BACKEND) ?: "auto"

    /** `requireAccelerator`, defaulting true. */
    fun requireAccelerator(draft: TrainingSpecDraft): Boolean =
        draft.get(SpecLenses.REQUIRE_ACCELERATOR) ?: true

    /**
     * The backend this draft resolves to on [report]: for `auto`, the concrete backend the
     * report resolves it to. Null when the backend is `auto` and cannot be resolved.
     */
    fun effectiveBackend(report: CapabilityReport?, draft: TrainingSpecDraft): String? {
        val requested = requestedBackend(draft)
        if (report != null) {
            // The report's resolution wins. Otherwise an explicit backend is returned as
            // requested, and an unresolved auto becomes null.
            val resolved = report.resolveBackend(requested, requireAccelerator(draft))
            if (resolved != null) return resolved
        }
        return if (requested == "auto") null else requested
    }

    /** A fit badge for [draft] on [report], judged against the host's available memory. */
    fun fitFor(
        draft: TrainingSpecDraft,
        report: CapabilityReport?,
        paramCount: Long,
        arch: ArchHints = ArchHints(),
    ): FitBadge {
        val estimate = MemoryFitEstimator.estimate(draft.json, paramCount, arch)
        // The host's available memory is preferred. Failing that, the first accelerator that
        // reports memory supplies the budget; with neither, the budget stays null.
        val budget = report?.memory?.availableBytes
            ?: report?.accelerators?.firstNotNullOfOrNull { it.memoryBytes }
        val verdict = MemoryFitEstimator.verdict(
            estimate,
            budget,
            report?.memory?.reserveBytes ?: 0L,
        )
        return FitBadge(estimate, verdict)
    }
}
