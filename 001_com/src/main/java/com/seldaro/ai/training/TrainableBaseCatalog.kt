package com.seldaro.ai.training

/**
 * The catalogue of bases the app can train on, by LoRA or QLoRA. Each entry carries the facts the
 * memory-fit estimator needs.
 */
object TrainableBaseCatalog {

    /** Every base the app knows about, ordered by parameter count. */
    val ALL: List<TrainableBase> = listOf(
        // Tiny, chat-tuned.
        TrainableBase("HuggingFaceTB/SmolLM2-135M-Instruct", "SmolLM2 135M Instruct", 134_515_008,
            "llama", "apache-2.0", false, 576, 30, 49152,
            notes = "smoke tests and CPU-only hosts"),
        TrainableBase("Qwen/Qwen2.5-0.5B-Instruct", "Qwen2.5 0.5B Instruct", 494_032_768,
            "qwen2", "apache-2.0", false, 896, 24, 151936),
        TrainableBase("Qwen/Qwen3-0.6B", "Qwen3 0.6B", 751_632_384,
            "qwen3", "apache-2.0", false, 1024, 28, 151936),
        TrainableBase("Qwen/Qwen2.5-1.5B-Instruct", "Qwen2.5 1.5B Instruct", 1_543_714_304,
            "qwen2", "apache-2.0", false, 1536, 28, 151936),
        TrainableBase("Qwen/Qwen2.5-Coder-1.5B-Instruct", "Qwen2.5 Coder 1.5B Instruct", 1_543_714_304,
            "qwen2", "apache-2.0", false, 1536, 28, 151936),
        TrainableBase("meta-llama/Llama-3.2-1B-Instruct", "Llama 3.2 1B Instruct", 1_235_814_400,
            "llama", "llama3.2", gated = true, hiddenSize = 2048, numLayers = 16, vocabSize = 128256),
        TrainableBase("Qwen/Qwen3-1.7B", "Qwen3 1.7B", 2_031_739_904,
            "qwen3", "apache-2.0", false, 2048, 28, 151936),
        TrainableBase("google/gemma-2-2b-it", "Gemma 2 2B IT", 2_614_341_888,
            "gemma2", "gemma", gated = true, hiddenSize = 2304, numLayers = 26,
            vocabSize = 256000),
        TrainableBase("Qwen/Qwen2.5-3B-Instruct", "Qwen2.5 3B Instruct", 3_085_938_688,
            "qwen2", "qwen-research", false, 2048, 36, 151936),
        TrainableBase("meta-llama/Llama-3.2-3B-Instruct", "Llama 3.2 3B Instruct", 3_212_749_824,
            "llama", "llama3.2", gated = true, hiddenSize = 3072, numLayers = 28, vocabSize = 128256),
        TrainableBase("microsoft/Phi-3.5-mini-instruct", "Phi-3.5 mini instruct", 3_821_079_552,
            "phi3", "mit", false, 3072, 32, 32064),
        TrainableBase("Qwen/Qwen3-4B", "Qwen3 4B", 4_022_468_096,
            "qwen3", "apache-2.0", false, 2560, 36, 151936),
        TrainableBase("mistralai/Mistral-7B-Instruct-v0.3", "Mistral 7B Instruct v0.3",
            7_248_023_552, "mistral", "apache-2.0", gated = true, hiddenSize = 4096,
            numLayers = 32, vocabSize = 32768),
        TrainableBase("Qwen/Qwen2.5-7B-Instruct", "Qwen2.5 7B Instruct", 7_615_616_512,
            "qwen2", "apache-2.0", false, 3584, 28, 152064),
        TrainableBase("Qwen/Qwen2.5-Coder-7B-Instruct", "Qwen2.5 Coder 7B Instruct", 7_615_616_512,
            "qwen2", "apache-2.0", false, 3584, 28, 152064),
        TrainableBase("meta-llama/Llama-3.1-8B-Instruct", "Llama 3.1 8B Instruct", 8_030_261_248,
            "llama", "llama3.1", gated = true, hiddenSize = 4096, numLayers = 32, vocabSize = 128256),
        TrainableBase("Qwen/Qwen3-8B", "Qwen3 8B", 8_190_735_360,
            "qwen3", "apache-2.0", false, 4096, 36, 151936),
    )

    /** Above this parameter count, a base is not offered for training on the CPU backend. */
    const val CPU_MAX_PARAMS: Long = 800_000_000L

    /**
     * The match ignores case, and the first hit in catalogue order wins. It returns null for an
     * unknown repo.
     */
    fun byRepo(repo: String): TrainableBase? = ALL.firstOrNull { it.repo.equals(repo, ignoreCase = true) }

    /**
     * Every base paired with whether this device can train it and why not.
     */
    fun recommendedFor(
        report: CapabilityReport,
        objective: String = "sft",
        adapter: String = "lora",
        requireAccelerator: Boolean = true,
    ): List<RecommendedBase> {
        val backend = report.resolveBackend("auto", requireAccelerator)
        // This is null when no backend resolved, so every base then counts as not trainable.
        val methodAllowed = backend?.let { report.methods.check(it, objective, adapter) }
        // If system memory is unknown, this falls back to the first accelerator that reports its
        // memory. It stays null when none does.
        val availableBytes = report.memory.availableBytes
            ?: report.accelerators.firstNotNullOfOrNull { it.memoryBytes }

        // This yields one entry per base, in catalogue order, and never filters any out.
        return ALL.map { base ->
            val estimate = MemoryFitEstimator.estimate(
                MemoryFitInput(
                    paramCount = base.paramCount,
                    objective = objective,
                    adapter = adapter,
                    arch = base.archHints,
                )
            )
            // The limit is strict. Qwen3 0.6B (751,632,384 params) stays allowed on hf-cpu, while
            // Qwen2.5 1.5B (1,543,714,304) is blocked.
            val cpuBlocks = backend == "hf-cpu" && base.paramCount > CPU_MAX_PARAMS
            // The first matching branch wins. A missing backend is reported before a method
            // refusal, and a method refusal before the CPU size limit, so each base shows one
            // reason only.
            val reason = when {
                backend == null -> report.backendUnavailableReason(requireAccelerator)
                methodAllowed?.allowed != true -> methodAllowed?.reason
                cpuBlocks -> "CPU training suits bases of 0.6B parameters or less"
                else -> null
            }
            // The estimate and verdict are filled in even for bases that cannot be trained. A
            // missing reserve counts as zero bytes.
            RecommendedBase(
                base = base,
                backend = backend,
                adapter = adapter,
                estimate = estimate,
                fit = MemoryFitEstimator.verdict(estimate, availableBytes, report.memory.reserveBytes ?: 0L),
                allowed = methodAllowed?.allowed == true && !cpuBlocks,
                reason = reason,
            )
        }
    }
}
