package com.seldaro.ai.ai.routing

import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.ai.TokenEstimator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Decides which provider+model to use for a given prompt.
 *
 *   * Honors the user's [RoutingPolicy] first (an org lock forces LOCAL_ONLY).
 *   * Otherwise applies heuristics:
 *       - input tokens >= 4000             → heavy signal
 *       - total context >= 8000 tokens     → heavy signal
 *       - hard keywords (refactor, plan, …)→ heavy signal
 *       - trivial keywords / small context → light signals
 *   * Returns a [RouteDecision] with a transparent rationale + confidence.
 *
 * Confidence is a soft "how strongly did heuristics agree" measure in [0,1].
 */
class AutoRouter(
    private val installedModels: StateFlow<Set<String>> = MutableStateFlow(emptySet())
) {

    /**
     * Read on every decide() call, so a lock change applies to the next decision. It overrides any
     * policy passed in.
     */
    private val _orgLocked = MutableStateFlow(false)
    val isOrgLocked: StateFlow<Boolean> = _orgLocked.asStateFlow()

    fun setOrgLocked(locked: Boolean) { _orgLocked.value = locked }

    fun decide(
        userMessage: String,
        conversationContextSize: Int,
        policy: RoutingPolicy,
        healthSnapshot: Map<String, Boolean>
    ): RouteDecision {
        // Org-pinned overrides the user policy entirely.
        val effectivePolicy = if (_orgLocked.value) RoutingPolicy.LOCAL_ONLY else policy

        if (effectivePolicy == RoutingPolicy.OFF) {
            // The sentinel provider with an empty model tells callers to keep their manual
            // selection. It is not a real provider id.
            return RouteDecision(
                OFF_SENTINEL_PROVIDER, "",
                "Auto-route is off — using your manual selection.", 1f
            )
        }

        val inputTokens = TokenEstimator.estimate(userMessage)
        // A negative context size is clamped to 0, so totalCtx is never below inputTokens.
        val totalCtx = inputTokens + conversationContextSize.coerceAtLeast(0)
        // Keywords match as case-insensitive substrings of the message, so "renamed" also hits
        // "rename".
        val message = userMessage.lowercase()

        // Classify the prompt's dominant task type (REASONING | CODING | RESEARCH | TRIVIAL | GENERAL).
        // Computed once; reused in every branch so each pick can prefer the right-shaped model.
        val taskClass = TaskClassifier.classify(userMessage)
        val hasHardKeyword = HARD_KEYWORDS.any { it in message }
        val hasTrivialKeyword = TRIVIAL_KEYWORDS.any { it in message }
        val contextIsLarge = totalCtx >= LARGE_CONTEXT_TOKENS || inputTokens >= LARGE_INPUT_TOKENS
        // A hard keyword blocks the small-context signal, so a short hard prompt still gets no
        // local vote from its size.
        val contextIsSmall = totalCtx < SMALL_CONTEXT_TOKENS && !hasHardKeyword

        // Each side ranges from 0 to 2. For example, "refactor" with 9000 tokens of context gives
        // cloud=2 and local=0.
        val cloudSignals = (if (hasHardKeyword) 1 else 0) + (if (contextIsLarge) 1 else 0)
        val localSignals = (if (hasTrivialKeyword) 1 else 0) + (if (contextIsSmall) 1 else 0)
        val totalSignals = cloudSignals + localSignals

        // ── LOCAL_ONLY policy: never use cloud, always pick a local model. ──
        if (effectivePolicy == RoutingPolicy.LOCAL_ONLY) {
            val rationale = when {
                _orgLocked.value -> "Local-only (locked by your organization's AI policy)."
                // A large context only changes the wording here. The pick stays local.
                contextIsLarge -> "Local-only policy (context $totalCtx tok may overflow window)."
                else -> "Local-only policy."
            }
            return pickLocal(healthSnapshot, rationale, 1f)
        }

        // ── CLOUD_ONLY policy: never use local, always escalate. ──
        if (effectivePolicy == RoutingPolicy.CLOUD_ONLY) {
            // Order matters: a prompt with both hard and trivial keywords goes to the heavy tier.
            val (cap, why) = when {
                hasHardKeyword -> PROVIDER_CLOUD_HEAVY to "hard task signal"
                contextIsLarge -> PROVIDER_CLOUD_HEAVY to "large context"
                hasTrivialKeyword -> PROVIDER_CLOUD_LIGHT to "trivial task signal"
                else -> PROVIDER_CLOUD_HEAVY to "cloud-only default"
            }
            return pickCloud(healthSnapshot, cap, "Cloud-only policy ($why).", 1f, taskClass)
        }

        // ── LOCAL_PREFERRED: local first, escalate if heuristics say heavy. ──
        if (effectivePolicy == RoutingPolicy.LOCAL_PREFERRED) {
            // Heavy signals win ties against light signals — escalate.
            if (cloudSignals > 0 && cloudSignals >= localSignals) {
                // The else branch means contextIsLarge alone triggered the escalation.
                val why = when {
                    hasHardKeyword && contextIsLarge -> "hard task + large context"
                    hasHardKeyword -> "hard task keyword"
                    else -> "large context ($totalCtx tok)"
                }
                return pickCloud(healthSnapshot, PROVIDER_CLOUD_HEAVY, "Escalated to cloud: $why.", confidenceOf(cloudSignals, totalSignals), taskClass)
            }
            // This is reached when cloudSignals is 0 or below localSignals. For example, local=2
            // and cloud=1 gives 0.5 + 0.5·2/3 ≈ 0.83.
            return pickLocal(
                healthSnapshot,
                if (hasTrivialKeyword) "Fast local model (trivial task)." else "Local model (within budget).",
                confidenceOf(localSignals.coerceAtLeast(1), totalSignals.coerceAtLeast(1))
            )
        }

        // ── CLOUD_PREFERRED: cloud first, downgrade only when clearly trivial. ──
        if (hasTrivialKeyword && contextIsSmall && !hasHardKeyword && !contextIsLarge) {
            // Only CLOUD_PREFERRED reaches this point, because every other policy has already
            // returned.
            return pickCloud(healthSnapshot, PROVIDER_CLOUD_LIGHT, "Downgraded to fast cloud model (trivial task).", confidenceOf(localSignals, totalSignals), taskClass)
        }
        val why = when {
            hasHardKeyword && contextIsLarge -> "hard task + large context"
            hasHardKeyword -> "hard task keyword"
            contextIsLarge -> "large context ($totalCtx tok)"
            else -> "cloud-preferred default"
        }
        // With no cloud signal the default pick reports a neutral 0.5.
        return pickCloud(healthSnapshot, PROVIDER_CLOUD_HEAVY, "Cloud model: $why.", if (cloudSignals == 0) 0.5f else confidenceOf(cloudSignals, totalSignals), taskClass)
    }

    private fun pickLocal(healthSnapshot: Map<String, Boolean>, rationale: String, confidence: Float): RouteDecision {
        // Providers are tried in LOCAL_PROVIDERS order. If none is healthy, the sentinel id is
        // returned with an empty model and confidence 0.
        val provider = LOCAL_PROVIDERS.firstOrNull { isHealthy(healthSnapshot, it) }
            ?: return RouteDecision(NO_HEALTHY_PROVIDER, "", "No healthy local provider available.", 0f)
        return RouteDecision(provider, modelForLocal(provider), rationale, confidence)
    }

    private fun pickCloud(
        healthSnapshot: Map<String, Boolean>,
        preferred: String,
        rationale: String,
        confidence: Float,
        taskClass: TaskClass,
    ): RouteDecision {
        // Any tier marker other than LIGHT selects the heavy pool.
        val pool = if (preferred == PROVIDER_CLOUD_LIGHT) CLOUD_PROVIDERS_LIGHT else CLOUD_PROVIDERS_HEAVY
        val provider = pool.firstOrNull { isHealthy(healthSnapshot, it) }
            ?: return RouteDecision(NO_HEALTHY_PROVIDER, "", "No healthy cloud provider available.", 0f)
        // Prefer a registry-picked model tuned for the task class,
        // if the registry has a recommendation for the chosen provider. Fall back to the
        // light/heavy hard-coded defaults otherwise.
        val model = RegistryModelChooser.chooseCloudModel(provider, taskClass)
            ?: if (preferred == PROVIDER_CLOUD_LIGHT) modelForCloudLight(provider) else modelForCloudHeavy(provider)
        // The suffix looks like " [coding task]" and is only added to cloud decisions.
        val tag = " [${taskClass.name.lowercase()} task]"
        return RouteDecision(provider, model, rationale + tag, confidence)
    }

    // Providers missing from the snapshot are treated as healthy.
    private fun isHealthy(healthSnapshot: Map<String, Boolean>, id: String): Boolean =
        healthSnapshot[id] ?: true

    /**
     * @param signals number of signals agreeing on the chosen direction.
     * @param total number of total signals considered.
     * Maps to [0.5, 1.0]; 0.5 when there are no signals at all.
     */
    private fun confidenceOf(signals: Int, total: Int): Float {
        // Guards against division by zero.
        if (total <= 0) return 0.5f
        val ratio = signals.toFloat() / total.toFloat()
        // For example, 1 of 2 signals gives 0.75. The clamp bounds the result if signals exceeds
        // total.
        return (0.5f + 0.5f * ratio).coerceIn(0f, 1f)
    }

    private fun modelForLocal(provider: String): String = when (provider) {
        PROVIDER_SELDARO_LOCAL -> {
            // Pick the first catalog entry in the chat task that's already installed; else default.
            val installed = installedModels.value
            // The installed set is read at decision time. Catalog order decides among several
            // installed chat models.
            LocalModelCatalog.forTask(ModelTask.CHAT).firstOrNull { installed.contains(it.id) }?.id
                ?: LocalModelCatalog.default.id
        }
        // The other local providers get fixed model ids, whatever is installed.
        PROVIDER_OLLAMA -> "qwen2.5-coder:7b"
        PROVIDER_LOCAL_ML -> "qwen2.5-coder-7b"
        else -> ""
    }

    /**
     * Used only when the registry has no recommendation. An unknown provider yields an empty model
     * id.
     */
    private fun modelForCloudHeavy(provider: String): String = when (provider) {
        PROVIDER_CLAUDE -> "claude-sonnet-4-6"
        PROVIDER_GEMINI -> "gemini-2.5-pro"
        PROVIDER_OPENAI -> "gpt-4o"
        PROVIDER_GROQ -> "llama-3.3-70b-versatile"
        PROVIDER_DEEPSEEK -> "deepseek-chat"
        PROVIDER_MISTRAL -> "mistral-large-latest"
        PROVIDER_SELDARO_HOSTED -> "claude-sonnet-4-6"
        else -> ""
    }

    private fun modelForCloudLight(provider: String): String = when (provider) {
        PROVIDER_CLAUDE -> "claude-haiku-4-5"
        PROVIDER_GEMINI -> "gemini-2.5-flash"
        PROVIDER_OPENAI -> "gpt-4o-mini"
        PROVIDER_GROQ -> "llama-3.1-8b-instant"
        PROVIDER_DEEPSEEK -> "deepseek-chat"
        PROVIDER_MISTRAL -> "mistral-small-latest"
        PROVIDER_SELDARO_HOSTED -> "claude-haiku-4-5"
        else -> ""
    }

    companion object {
        const val OFF_SENTINEL_PROVIDER: String = "__off__"
        const val NO_HEALTHY_PROVIDER: String = "__none__"

        // Provider ids.
        const val PROVIDER_SELDARO_LOCAL = "seldaro-local"
        const val PROVIDER_OLLAMA = "ollama"
        const val PROVIDER_LOCAL_ML = "local-ml"
        const val PROVIDER_CLAUDE = "claude"
        const val PROVIDER_OPENAI = "openai"
        const val PROVIDER_GEMINI = "gemini"
        const val PROVIDER_DEEPSEEK = "deepseek"
        const val PROVIDER_GROQ = "groq"
        const val PROVIDER_MISTRAL = "mistral"
        const val PROVIDER_SELDARO_HOSTED = "seldaro-hosted"

        /**
         * These are tier markers passed to pickCloud, never returned as provider ids.
         */
        private const val PROVIDER_CLOUD_HEAVY = "__heavy__"
        private const val PROVIDER_CLOUD_LIGHT = "__light__"

        /** Local provider preference order. */
        private val LOCAL_PROVIDERS = listOf(PROVIDER_SELDARO_LOCAL, PROVIDER_OLLAMA, PROVIDER_LOCAL_ML)

        /** Heavy-tier preference order. */
        private val CLOUD_PROVIDERS_HEAVY = listOf(
            PROVIDER_SELDARO_HOSTED, PROVIDER_CLAUDE, PROVIDER_OPENAI, PROVIDER_GEMINI,
            PROVIDER_DEEPSEEK, PROVIDER_GROQ, PROVIDER_MISTRAL
        )

        /** Light-tier preference order. */
        private val CLOUD_PROVIDERS_LIGHT = listOf(
            PROVIDER_GROQ, PROVIDER_OPENAI, PROVIDER_GEMINI, PROVIDER_CLAUDE,
            PROVIDER_SELDARO_HOSTED, PROVIDER_DEEPSEEK, PROVIDER_MISTRAL
        )

        /**
         * The trailing space in "plan " keeps words like "explanation" from matching. A message
         * ending in "plan" does not match either.
         */
        internal val HARD_KEYWORDS = setOf(
            "refactor", "across the codebase", "all files", "every file",
            "architecture", "migrate", "migration", "redesign",
            "audit", "plan ", "planning", "design doc", "rfc",
            "deep dive", "rewrite", "port to", "trace through", "investigate"
        )

        /**
         * A prompt can match both lists. Every branch checks hard signals before trivial ones.
         */
        internal val TRIVIAL_KEYWORDS = setOf(
            "rename", "typo", "fix the typo", "lint", "format",
            "docstring", "doc-string", "doc string", "add comment", "add a comment",
            "tweak", "one-liner"
        )

        /**
         * The input alone reaching 4000 counts as large even when totalCtx is below 8000.
         */
        const val LARGE_INPUT_TOKENS = 4000
        const val LARGE_CONTEXT_TOKENS = 8000
        /**
         * A totalCtx below 2000 with no hard keyword adds one local signal.
         */
        const val SMALL_CONTEXT_TOKENS = 2000
    }
}
