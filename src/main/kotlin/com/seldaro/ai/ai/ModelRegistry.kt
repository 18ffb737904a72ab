/*
 * Holds a fixed, in-memory table of language and image models keyed by model id, with their
 * context sizes, capability flags and per-million-token prices, and answers lookups against it.
 * Every query method reads the same private map. That map is filled once when the object is first
 * used and is never changed afterwards, so results depend only on the entries listed here. Pricing
 * goes through estimateCost, which picks either a base or a long-context rate from the entry.
 * Ranking and selection go through search, filterByCapability, the costTier extension and
 * recommendFor, the last of which builds on getByCostTier; no call order is required.
 */
package com.seldaro.ai.ai

/**
 * Curated registry of known model capabilities.
 * Prices are per 1M tokens.
 */
object ModelRegistry {

    /**
     * One row of the registry, with all prices in currency units per 1,000,000 tokens; a 0.0 price
     * means no token price is recorded, as in the image-generation entries. The three longContext
     * fields work together: estimateCost consults the two long-context rates only when
     * longContextThresholdTokens is set, and falls back to the base rate for either one left null.
     * Being a data class, two instances compare equal only if every field matches.
     */
    data class ModelInfo(
        val id: String,
        val displayName: String,
        val provider: String,
        val contextWindowTokens: Int,
        val supportsTools: Boolean = false,
        val supportsVision: Boolean = false,
        val supportsStreaming: Boolean = true,
        val supportsSystemPrompt: Boolean = true,
        val supportsAudio: Boolean = false,
        val supportsVideo: Boolean = false,
        val supportsDocuments: Boolean = false,
        val supportsImageGeneration: Boolean = false,
        val inputPricePerMToken: Double = 0.0,
        val outputPricePerMToken: Double = 0.0,
        // Provider-specific extras — populate when the provider exposes them.
        val cacheWritePricePerMToken: Double? = null,
        val cacheReadPricePerMToken: Double? = null,
        val isReasoningModel: Boolean = false,
        // Higher rates applied above this many input tokens;
        // null means a single flat rate applies.
        val longContextThresholdTokens: Int? = null,
        val longContextInputPricePerMToken: Double? = null,
        val longContextOutputPricePerMToken: Double? = null,
        // Human-facing caveat, e.g. a deprecation note.
        val notes: String = ""
    )

    /**
     * Keyed by the same string as each entry's id, which the get, isKnown and recommendFor lookups
     * rely on. buildMap keeps insertion order, so getAll, getByProvider, getByCostTier and ties in
     * search come back in the order written here. Putting a key twice would silently keep only the
     * later entry.
     */
    private val models: Map<String, ModelInfo> = buildMap {
        // ─── Anthropic ───────────────────────────────────────────
        put("claude-opus-4-8", ModelInfo("claude-opus-4-8", "Claude Opus 4.8", "anthropic", 1_000_000,
            supportsTools = true, supportsVision = true, supportsDocuments = true,
            inputPricePerMToken = 5.0, outputPricePerMToken = 25.0,
            cacheWritePricePerMToken = 6.25, cacheReadPricePerMToken = 0.5, isReasoningModel = true,
            notes = "Current flagship reasoning model; 1M context"))
        put("claude-opus-4-7", ModelInfo("claude-opus-4-7", "Claude Opus 4.7", "anthropic", 1_000_000,
            supportsTools = true, supportsVision = true, supportsDocuments = true,
            inputPricePerMToken = 5.0, outputPricePerMToken = 25.0,
            cacheWritePricePerMToken = 6.25, cacheReadPricePerMToken = 0.5, isReasoningModel = true,
            notes = "1M context"))
        /**
         * Carries the same prices and flags as the undated entry above, so a price change has to
         * be made in both to keep estimateCost consistent between them.
         */
        put("claude-opus-4-7-20250520", ModelInfo("claude-opus-4-7-20250520", "Claude Opus 4.7 (2025-05-20)", "anthropic", 1_000_000,
            supportsTools = true, supportsVision = true, supportsDocuments = true,
            inputPricePerMToken = 5.0, outputPricePerMToken = 25.0,
            cacheWritePricePerMToken = 6.25, cacheReadPricePerMToken = 0.5, isReasoningModel = true,
            notes = "Dated Opus 4.7 snapshot"))
        put("claude-opus-4-6", ModelInfo("claude-opus-4-6", "Claude Opus 4.6", "anthropic", 1_000_000,
            supportsTools = true, supportsVision = true, supportsDocuments = true,
            inputPricePerMToken = 5.0, outputPricePerMToken = 25.0,
            cacheWritePricePerMToken = 6.25, cacheReadPricePerMToken = 0.5, isReasoningModel = true,
            notes = "Flagship reasoning model"))
        put("claude-opus-4-5", ModelInfo("claude-opus-4-5", "Claude Opus 4.5", "anthropic", 200_000,
            supportsTools = true, supportsVision = true, supportsDocuments = true,
            inputPricePerMToken = 5.0, outputPricePerMToken = 25.0,
            cacheWritePricePerMToken = 6.25, cacheReadPricePerMToken = 0.5, isReasoningModel = true))
        put("claude-opus-4-1", ModelInfo("claude-opus-4-1", "Claude Opus 4.1", "anthropic", 200_000,
            supportsTools = true, supportsVision = true, supportsDocuments = true,
            inputPricePerMToken = 15.0, outputPricePerMToken = 75.0,
            cacheWritePricePerMToken = 18.75, cacheReadPricePerMToken = 1.5, isReasoningModel = true,
            notes = "Deprecated 2026-04-14; prefer claude-opus-4-7"))
        put("claude-sonnet-4-6", ModelInfo("claude-sonnet-4-6", "Claude Sonnet 4.6", "anthropic", 1_000_000,
            supportsTools = true, supportsVision = true, supportsDocuments = true,
            inputPricePerMToken = 3.0, outputPricePerMToken = 15.0,
            cacheWritePricePerMToken = 3.75, cacheReadPricePerMToken = 0.3))
        put("claude-sonnet-4-5", ModelInfo("claude-sonnet-4-5", "Claude Sonnet 4.5", "anthropic", 200_000,
            supportsTools = true, supportsVision = true, supportsDocuments = true,
            inputPricePerMToken = 3.0, outputPricePerMToken = 15.0,
            cacheWritePricePerMToken = 3.75, cacheReadPricePerMToken = 0.3))
        put("claude-haiku-4-5", ModelInfo("claude-haiku-4-5", "Claude Haiku 4.5", "anthropic", 200_000,
            supportsTools = true, supportsVision = true, supportsDocuments = true,
            inputPricePerMToken = 1.0, outputPricePerMToken = 5.0,
            cacheWritePricePerMToken = 1.25, cacheReadPricePerMToken = 0.1))
        put("claude-3-5-haiku-latest", ModelInfo("claude-3-5-haiku-latest", "Claude 3.5 Haiku", "anthropic", 200_000,
            supportsTools = true, supportsVision = true, supportsDocuments = true,
            inputPricePerMToken = 0.8, outputPricePerMToken = 4.0,
            cacheWritePricePerMToken = 1.0, cacheReadPricePerMToken = 0.08,
            notes = "Retired on Claude API 2026-02-19; available on Bedrock/Vertex only"))
        put("claude-3-7-sonnet-latest", ModelInfo("claude-3-7-sonnet-latest", "Claude 3.7 Sonnet", "anthropic", 200_000,
            supportsTools = true, supportsVision = true, supportsDocuments = true,
            inputPricePerMToken = 3.0, outputPricePerMToken = 15.0,
            cacheWritePricePerMToken = 3.75, cacheReadPricePerMToken = 0.3,
            notes = "Retired on Claude API 2026-02-19; prefer claude-sonnet-4-6"))

        // ─── OpenAI Chat ────────────────────────────────────────
        put("gpt-4.1-nano", ModelInfo("gpt-4.1-nano", "GPT-4.1 Nano", "openai", 1_047_576,
            supportsTools = true, supportsVision = true,
            inputPricePerMToken = 0.10, outputPricePerMToken = 0.40))
        put("gpt-4o", ModelInfo("gpt-4o", "GPT-4o", "openai", 128_000,
            supportsTools = true, supportsVision = true,
            inputPricePerMToken = 2.50, outputPricePerMToken = 10.0))
        put("gpt-4o-mini", ModelInfo("gpt-4o-mini", "GPT-4o Mini", "openai", 128_000,
            supportsTools = true, supportsVision = true,
            inputPricePerMToken = 0.15, outputPricePerMToken = 0.60))
        /**
         * supportsTools is false here, so filterByCapability("tools") leaves this entry out even
         * though recommendFor can still pick it for the reasoning task.
         */
        put("o1", ModelInfo("o1", "o1", "openai", 200_000,
            supportsTools = false, supportsVision = true,
            inputPricePerMToken = 15.0, outputPricePerMToken = 60.0, isReasoningModel = true))
        put("o1-mini", ModelInfo("o1-mini", "o1-mini", "openai", 128_000,
            supportsTools = false, supportsVision = false,
            inputPricePerMToken = 3.0, outputPricePerMToken = 12.0, isReasoningModel = true))
        put("o1-preview", ModelInfo("o1-preview", "o1 Preview", "openai", 128_000,
            supportsTools = false, supportsVision = false,
            inputPricePerMToken = 15.0, outputPricePerMToken = 60.0, isReasoningModel = true,
            notes = "Preview snapshot of o1"))
        put("o3", ModelInfo("o3", "o3", "openai", 200_000,
            supportsTools = true, supportsVision = true,
            inputPricePerMToken = 10.0, outputPricePerMToken = 40.0, isReasoningModel = true))
        put("o3-mini", ModelInfo("o3-mini", "o3-mini", "openai", 200_000,
            supportsTools = true, supportsVision = false,
            inputPricePerMToken = 1.10, outputPricePerMToken = 4.40, isReasoningModel = true))

        // ─── OpenAI Image ───────────────────────────────────────
        // Image generation models are billed per image, so token prices stay 0.
        put("gpt-image-1", ModelInfo("gpt-image-1", "GPT Image 1", "openai", 0,
            supportsImageGeneration = true,
            notes = "Image generation only; billed per image, reached via ImageGenerator"))

        // ─── Google ─────────────────────────────────────────────
        put("gemini-2.0-flash", ModelInfo("gemini-2.0-flash", "Gemini 2.0 Flash", "google", 1_048_576,
            supportsTools = true, supportsVision = true,
            supportsAudio = true, supportsVideo = true,
            supportsDocuments = true,
            inputPricePerMToken = 0.10, outputPricePerMToken = 0.40))
        put("gemini-2.5-flash", ModelInfo("gemini-2.5-flash", "Gemini 2.5 Flash", "google", 1_048_576,
            supportsTools = true, supportsVision = true,
            supportsAudio = true, supportsVideo = true, supportsDocuments = true,
            inputPricePerMToken = 0.30, outputPricePerMToken = 2.50))
        // Gemini 2.5 Pro — prices differ between <=200k and >200k input tokens.
        put("gemini-2.5-pro", ModelInfo("gemini-2.5-pro", "Gemini 2.5 Pro", "google", 1_048_576,
            supportsTools = true, supportsVision = true,
            supportsAudio = true, supportsVideo = true, supportsDocuments = true,
            inputPricePerMToken = 1.25, outputPricePerMToken = 10.0, isReasoningModel = true,
            longContextThresholdTokens = 200_000,
            longContextInputPricePerMToken = 2.50, longContextOutputPricePerMToken = 15.0,
            notes = "Base prices reflect <=200k context tier; >200k tier (2x) modelled via longContext* fields"))
        // Gemini native image generation; no token-based pricing.
        put("gemini-2.5-flash-image", ModelInfo("gemini-2.5-flash-image", "Gemini 2.5 Flash Image", "google", 32_768,
            supportsImageGeneration = true,
            notes = "Image generation; reached via ImageGenerator"))

        // ─── DeepSeek ───────────────────────────────────────────
        put("deepseek-chat", ModelInfo("deepseek-chat", "DeepSeek-V3", "deepseek", 128_000,
            supportsTools = true,
            inputPricePerMToken = 0.27, outputPricePerMToken = 1.10))
        put("deepseek-reasoner", ModelInfo("deepseek-reasoner", "DeepSeek-R1", "deepseek", 64_000,
            supportsTools = false, isReasoningModel = true,
            inputPricePerMToken = 0.55, outputPricePerMToken = 2.19))

        // ─── Groq ───────────────────────────────────────────────
        put("llama-3.3-70b-versatile", ModelInfo("llama-3.3-70b-versatile", "Llama 3.3 70B (Groq)", "groq", 128_000,
            supportsTools = true,
            inputPricePerMToken = 0.59, outputPricePerMToken = 0.79))
        put("llama-3.1-8b-instant", ModelInfo("llama-3.1-8b-instant", "Llama 3.1 8B Instant (Groq)", "groq", 128_000,
            supportsTools = true,
            inputPricePerMToken = 0.05, outputPricePerMToken = 0.08))
        put("gemma2-9b-it", ModelInfo("gemma2-9b-it", "Gemma 2 9B (Groq)", "groq", 8_192,
            supportsTools = false,
            inputPricePerMToken = 0.20, outputPricePerMToken = 0.20))
        put("llama-3.3-70b-specdec", ModelInfo("llama-3.3-70b-specdec", "Llama 3.3 70B SpecDec (Groq)", "groq", 8_192,
            supportsTools = true,
            inputPricePerMToken = 0.59, outputPricePerMToken = 0.99,
            notes = "Deprecated on Groq — prefer llama-3.3-70b-versatile"))

        // ─── Mistral ────────────────────────────────────────────
        put("mistral-large-latest", ModelInfo("mistral-large-latest", "Mistral Large", "mistral", 262_144,
            supportsTools = true,
            inputPricePerMToken = 0.50, outputPricePerMToken = 1.50,
            notes = "Alias resolves to Mistral Large 3 (v25.12); verified 2026-09-01"))
        // Codestral — dedicated code model.
        put("codestral-latest", ModelInfo("codestral-latest", "Codestral", "mistral", 256_000,
            supportsTools = true,
            inputPricePerMToken = 0.30, outputPricePerMToken = 0.90))
        // Pinned snapshots of the same Codestral model.
        put("codestral-2501", ModelInfo("codestral-2501", "Codestral 2501", "mistral", 256_000,
            supportsTools = true,
            inputPricePerMToken = 0.30, outputPricePerMToken = 0.90))
        /**
         * Same rates as the two entries above it, so estimateCost gives identical results for all
         * three of these ids.
         */
        put("codestral-2508", ModelInfo("codestral-2508", "Codestral 2508", "mistral", 256_000,
            supportsTools = true,
            inputPricePerMToken = 0.30, outputPricePerMToken = 0.90))
        put("mistral-small-latest", ModelInfo("mistral-small-latest", "Mistral Small", "mistral", 128_000,
            supportsTools = true,
            inputPricePerMToken = 0.20, outputPricePerMToken = 0.60))
        put("open-mistral-nemo", ModelInfo("open-mistral-nemo", "Mistral Nemo", "mistral", 128_000,
            supportsTools = true,
            inputPricePerMToken = 0.15, outputPricePerMToken = 0.15))
    }

    /**
     * Exact, case-sensitive key lookup that returns null for any id not written in the map, with
     * no alias or prefix matching.
     */
    fun get(modelId: String): ModelInfo? = models[modelId]

    /**
     * toList builds a new list on each call, in insertion order, so a caller can modify it without
     * touching the registry.
     */
    fun getAll(): List<ModelInfo> = models.values.toList()

    /**
     * Provider match is exact and case-sensitive; the entries use lowercase provider strings, so
     * an unknown or differently cased name yields an empty list.
     */
    fun getByProvider(provider: String): List<ModelInfo> =
        models.values.filter { it.provider == provider }

    /** True if the model is in this curated registry. */
    fun isKnown(modelId: String): Boolean = models.containsKey(modelId)

    /**
     * Estimated cost of a single request for the given model and token
     * counts, using the model's per-1M-token rates. Returns null for
     * unknown models.
     */
    fun estimateCost(modelId: String, inputTokens: Int, outputTokens: Int): Double? {
        // Unknown ids give null rather than 0.0, so a null result is distinct from a zero cost.
        val model = models[modelId] ?: return null
        val longContext = model.longContextThresholdTokens
        // The threshold test is strict and covers the whole request: at exactly 200_000 input
        // tokens the base rates apply, while at 200_001 every input and output token is billed at
        // the long-context rates, not just the excess.
        val useLong = longContext != null && inputTokens > longContext
        // Each long-context rate falls back to its own base rate independently if it is left null.
        val inputRate = if (useLong) model.longContextInputPricePerMToken ?: model.inputPricePerMToken
        else model.inputPricePerMToken
        val outputRate = if (useLong) model.longContextOutputPricePerMToken ?: model.outputPricePerMToken
        else model.outputPricePerMToken
        // Int times Double is computed in Double, so large token counts do not overflow Int.
        // Example with the 200_000-threshold entry (1.25/10.0 base, 2.50/15.0 long): 250_000 in
        // and 10_000 out gives (625_000 + 150_000)/1_000_000 = 0.775, while 100_000 in and 10_000
        // out gives (125_000 + 100_000)/1_000_000 = 0.225. Cache rates take no part.
        return (inputTokens * inputRate + outputTokens * outputRate) / 1_000_000.0
    }

    /** Normalize a registry entry into the public [ModelCapabilities] shape. */
    fun capabilitiesFor(modelId: String): ModelCapabilities? {
        val info = models[modelId] ?: return null
        // Arguments are positional, so their order must match the ModelCapabilities constructor.
        // The cache, long-context, reasoning and notes fields are not carried over, so anything
        // priced from this shape sees base rates only.
        return ModelCapabilities(
            info.contextWindowTokens,
            info.supportsTools,
            info.supportsVision,
            info.supportsStreaming,
            info.supportsSystemPrompt,
            info.supportsAudio,
            info.supportsVideo,
            info.supportsDocuments,
            info.supportsImageGeneration,
            info.inputPricePerMToken,
            info.outputPricePerMToken
        )
    }

    /**
     * Ordered from the lowest to the highest price band; costTier assigns each band from the input
     * price alone.
     */
    enum class CostTier { FREE, CHEAP, MODERATE, EXPENSIVE, PREMIUM }

    /**
     * Declared inside the object, so callers outside it need ModelRegistry in scope as a receiver,
     * for example within with(ModelRegistry), to use it. Output price plays no part.
     */
    fun ModelInfo.costTier(): CostTier = when {
        // Matches exact zero only, which among these entries holds just for the image-generation
        // models left at the default price.
        inputPricePerMToken == 0.0 -> CostTier.FREE
        // Each upper bound is exclusive: 0.15 is CHEAP, 0.20 is MODERATE, 1.0 is EXPENSIVE and 5.0
        // is PREMIUM.
        inputPricePerMToken < 0.2 -> CostTier.CHEAP
        inputPricePerMToken < 1.0 -> CostTier.MODERATE
        inputPricePerMToken < 5.0 -> CostTier.EXPENSIVE
        else -> CostTier.PREMIUM
    }

    /**
     * Ranks entries by how well the query matches their id, display name, provider or notes. Each
     * entry keeps its best field score, and entries with no match are dropped.
     */
    fun search(query: String): List<ModelInfo> {
        data class Scored(val model: ModelInfo, val score: Int)

        // Exact match scores highest, then prefix, then substring.
        fun scoreField(q: String, field: String): Int {
            val f = field.lowercase()
            /**
             * Only the field is lowercased here because q arrives already trimmed and lowercased,
             * which makes matching case-insensitive. For the query "abc", a field "ABC" scores
             * 100, "abc-2" scores 80 and "x-abc" scores 60.
             */
            return when {
                f == q -> 100
                f.startsWith(q) -> 80
                f.contains(q) -> 60
                else -> 0
            }
        }

        // A blank query returns every entry unfiltered, in insertion order. This check must come
        // before trimming: an empty q would score 100 against empty notes and 80 against every
        // other field, since each string starts with the empty string.
        if (query.isBlank()) return getAll()
        val q = query.trim().lowercase()
        // Sorting is by score descending, then by provider name alphabetically. sortedWith is
        // stable, so entries tied on both keys keep their insertion order.
        return models.values
            .mapNotNull { m ->
                val score = maxOf(
                    scoreField(q, m.id),
                    scoreField(q, m.displayName),
                    scoreField(q, m.provider),
                    scoreField(q, m.notes)
                )
                // A score of zero means no field matched, so the entry is dropped.
                if (score > 0) Scored(m, score) else null
            }
            .sortedWith(
                compareByDescending<Scored> { it.score }
                    .thenBy { it.model.provider }
            )
            .map { it.model }
    }

    /**
     * Filter models by capability string tokens, e.g. "vision", "streaming", "reasoning".
     * Supported tokens: vision, streaming, tools, reasoning
     */
    fun filterByCapability(vararg capabilities: String): List<ModelInfo> {
        // Every requested token must hold, and tokens are compared case-insensitively. With no
        // arguments, all() is true, so every model is returned. Any token other than the four
        // handled ones is false for every model, which empties the whole result.
        return models.values.filter { m ->
            capabilities.all { cap ->
                when (cap.lowercase()) {
                    "vision" -> m.supportsVision
                    "streaming" -> m.supportsStreaming
                    "tools" -> m.supportsTools
                    "reasoning" -> m.isReasoningModel
                    else -> false
                }
            }
        }
    }

    /**
     * Goes through the costTier extension, so tier membership depends on input price alone; FREE
     * yields the image-generation entries here.
     */
    fun getByCostTier(tier: CostTier): List<ModelInfo> =
        models.values.filter { it.costTier() == tier }

    /**
     * Returns the first listed id that exists in the registry, so removing an entry falls through
     * to the next preference. Task names are matched case-insensitively, and unknown ones give
     * null.
     */
    fun recommendFor(task: String): ModelInfo? {
        // The cheap case returns straight from the function instead of yielding a list. FREE
        // entries come before CHEAP ones and image-generation models are skipped. Because the only
        // FREE entries here are image models, the pick is the first entry in insertion order
        // priced below 0.2 per 1M input tokens.
        val preferred = when (task.lowercase()) {
            "chat" -> listOf("claude-sonnet-4-6", "gpt-4o", "gemini-2.5-flash")
            "code" -> listOf("codestral-latest", "deepseek-chat", "claude-sonnet-4-6", "gpt-4o")
            "reasoning" -> listOf("claude-opus-4-7", "o1", "claude-opus-4-6", "deepseek-reasoner", "gemini-2.5-pro")
            "fast" -> listOf("llama-3.1-8b-instant", "claude-haiku-4-5", "gpt-4o-mini")
            "cheap" -> return (getByCostTier(CostTier.FREE) + getByCostTier(CostTier.CHEAP)).firstOrNull { !it.supportsImageGeneration }
            else -> return null
        }
        // Null only if none of the preferred ids is present in the map.
        return preferred.firstNotNullOfOrNull { models[it] }
    }
}
