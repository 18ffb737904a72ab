package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.policy.OrgPolicyGate
import kotlin.time.Clock
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow

/**
 * Manages AI provider selection and automatic fallback.
 *
 * Behaviour:
 *  - On each [chatWithFallback] call, the [currentProvider] is tried first.
 *  - If it fails with a [ProviderError] before emitting anything, the remaining
 *    [providers] are tried in list order, excluding the primary.
 *  - If all providers fail, the last error is thrown.
 *  - Fallback events are logged via [com.seldaro.ai.platform.Logger].
 *
 * [ProviderError.AuthError] stops the fallback and is reported to the caller as a
 * terminal chunk; it never opens a provider's circuit.
 */
class AIProviderManager(
    providers: List<AIProvider>,
    internal val policyGate: ProviderPolicyGate = ProviderPolicyGate(),
) : AIProviderRegistry {

    // Wrap every provider in a policy gate; chat fallback skips providers the policy blocks.
    private val _providers: MutableList<AIProvider> =
        providers
            .map { PolicyGatedProvider(it, policyGate) }
            .toMutableList()

    /**
     * With no providers registered, NoOpAIProvider keeps currentProvider non-null.
     */
    private val _currentProvider = MutableStateFlow<AIProvider>(
        _providers.firstOrNull() ?: NoOpAIProvider,
    )

    /** Currently selected active provider. Changes only through [switchProvider]. */
    override val currentProvider: StateFlow<AIProvider> = _currentProvider.asStateFlow()

    /** Same as [currentProvider]. */
    val activeProvider: StateFlow<AIProvider> = _currentProvider.asStateFlow()

    /** Snapshot of registered providers in priority order. */
    override val providers: List<AIProvider> get() = _providers

    /** Returns the last measured TTFT (ms) for a provider, or null if not yet measured. */
    fun getLatency(providerId: String): Long? =
        lastLatencyMs[providerId]
    internal val lastLatencyMs = mutableMapOf<String, Long>()

    private val failureCounts = mutableMapOf<String, Int>()
    private val circuitOpenUntil = mutableMapOf<String, Long>()

    /** Switches the active provider to [identifier]. Returns true if found, false otherwise. */
    override fun switchProvider(identifier: String): Boolean {
        val match = _providers.firstOrNull { it.identifier == identifier }
        if (match == null) {
            Logger.w("AIProviderManager", "switchProvider: no provider registered with identifier='$identifier'")
            return false
        }
        val previous = _currentProvider.value
        _currentProvider.value = match
        // Re-selecting the current provider still returns true but logs nothing.
        if (previous.identifier != match.identifier) {
            Logger.i("AIProviderManager", "Provider switched: ${previous.identifier} -> ${match.identifier}")
        }
        return true
    }

    /** Reorders the internal provider list according to [order]. Providers not in [order] are appended. */
    fun reorderProviders(order: List<String>) {
        val indexed = order.withIndex().associate { (i, id) -> id to i }
        // sortBy is stable: unlisted providers all get order.size and keep their relative order at
        // the end. Example: order ["b","a"] on [a, b, c] gives [b, a, c]. A repeated id in order
        // takes its last index.
        _providers.sortBy { indexed[it.identifier] ?: order.size }
        // Re-set the current provider after reordering.
        _currentProvider.value = _currentProvider.value
    }

    /**
     * Applies org-level AI policy from admin configuration.
     * A `null` allowlist means no restriction. Providers blocked by the policy
     * are skipped during fallback.
     */
    fun applyPolicy(
        providerAllowlist: List<String>? = null,
        modelAllowlist: List<String>? = null,
        localOnly: Boolean = false,
    ) {
        policyGate.apply(
            providerAllowlist = providerAllowlist,
            modelAllowlist = modelAllowlist,
            localOnly = localOnly,
        )
        Logger.i(
            "AIProviderManager",
            "Org policy applied: providers=${providerAllowlist?.size ?: "all"} models=${modelAllowlist?.size ?: "all"} localOnly=$localOnly",
        )
    }

    /** Returns true when [provider] is permitted by the current org policy. */
    internal fun isAllowedByPolicy(provider: AIProvider): Boolean =
        policyGate.permitsProvider(provider.identifier, provider.requiresApiKey)

    /** Emits a single terminal chunk telling the user why no reply can be produced. */
    private fun policyBlockedFlow(message: String): Flow<ChatChunk> = flow {
        emit(ChatChunk(text = message, isComplete = true, finishReason = "policy_blocked"))
    }

    /** Checks availability of every registered provider concurrently and caches the results. */
    suspend fun checkAllProviders(): Map<String, Boolean> = coroutineScope {
        val results = _providers.map { provider ->
            async {
                // Any exception from isAvailable() is recorded as unavailable rather than failing
                // the whole check.
                provider.identifier to runCatching { provider.isAvailable() }.getOrDefault(false)
            }
        }.awaitAll().toMap()
        // One timestamp, taken after every check has finished, is shared by all entries.
        val now = currentTimeMillis()
        for ((id, available) in results) {
            availabilityCache[id] = Pair(available, now)
        }
        results
    }

    suspend fun chatWithFallback(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition> = emptyList(),
    ): Flow<ChatChunk> {
        // Org policy: a model outside the allowlist is denied before any provider is called,
        // regardless of which provider would serve it.
        val modelPolicy = policyGate.snapshot.value
        // A denied model ends in a single "policy_blocked" chunk; no provider is called and
        // nothing is thrown.
        OrgPolicyGate.modelDenialReason(modelPolicy.modelAllowlist, model)?.let { denial ->
            Logger.w(
                "AIProviderManager",
                "Model '$model' blocked by org policy (allowlist of ${modelPolicy.modelAllowlist?.size ?: 0})",
            )
            return policyBlockedFlow(denial)
        }

        // Primary and order are fixed when the flow is built, so switching or reordering during
        // collection does not change this attempt.
        val primary = _currentProvider.value
        // Order: current primary first, then remaining in list order
        val ordered = listOf(primary) + _providers.filter { it.identifier != primary.identifier }

        return flow {
            var lastError: ProviderError? = null
            var attempted: String? = null
            var anyAllowed = false
            for (provider in ordered) {
                // Org policy gate — blocked providers are never called.
                if (!isAllowedByPolicy(provider)) {
                    Logger.i("AIProviderManager", "Provider ${provider.identifier} blocked by org policy, skipping")
                    continue
                }
                anyAllowed = true
                if (isCircuitOpen(provider.identifier)) {
                    Logger.i("AIProviderManager", "Circuit open for ${provider.identifier}, skipping")
                    continue
                }
                if (attempted == null) {
                    Logger.i("AIProviderManager", "Selecting provider ${provider.identifier} (primary)")
                } else {
                    Logger.i("AIProviderManager", "Falling back from $attempted to ${provider.identifier}")
                }
                attempted = provider.identifier

                val startTime = currentTimeMillis()
                var firstTokenMs: Long? = null
                val providerId = provider.identifier
                var emittedAny = false
                try {
                    provider.chat(model, messages, tools).collect { chunk ->
                        if (firstTokenMs == null) {
                            // TTFT runs from just before chat() to the first chunk and is stored
                            // even if the provider fails later in the stream.
                            firstTokenMs = currentTimeMillis() - startTime
                            lastLatencyMs[providerId] = firstTokenMs!!
                        }
                        emittedAny = true
                        emit(chunk)
                    }
                    recordSuccess(providerId)
                    return@flow // success
                } catch (e: ProviderError.AuthError) {
                    // Auth errors stop the fallback and are surfaced to the caller.
                    Logger.w("AIProviderManager", "Auth error from $providerId: ${e.message} (surfacing to caller, not opening circuit)")
                    // Once any chunk has reached the caller, falling back would splice a second
                    // provider's reply onto a partial one, so the error is rethrown instead of
                    // trying the next provider.
                    if (emittedAny) throw e
                    // Auth errors never call recordFailure, so a bad key cannot open the circuit;
                    // the caller gets one terminal chunk with finishReason "auth_error" and no
                    // later provider is tried.
                    emit(
                        ChatChunk(
                            text = "Authentication failed for ${provider.name}: ${e.message}",
                            isComplete = true,
                            finishReason = "auth_error",
                        ),
                    )
                    return@flow
                } catch (e: ProviderError.RateLimitError) {
                    recordFailure(providerId)
                    lastError = e
                    if (emittedAny) throw e
                } catch (e: ProviderError.NetworkError) {
                    recordFailure(providerId)
                    lastError = e
                    if (emittedAny) throw e
                } catch (e: ProviderError.BadResponse) {
                    // Only 5xx responses count toward the circuit; other status codes are
                    // remembered as the last error but leave the failure count untouched.
                    if (e.statusCode in 500..599) recordFailure(providerId)
                    lastError = e
                    if (emittedAny) throw e
                }
            }
            // No non-blocked providers at all: fail fast with a policy message instead
            // of a raw ProviderError.
            if (!anyAllowed) {
                val snapshot = policyGate.snapshot.value
                Logger.w(
                    "AIProviderManager",
                    "No provider permitted by org policy (localOnly=${snapshot.localOnly}, " +
                        "allowlist=${snapshot.providerAllowlist?.joinToString(", ") ?: "all"})",
                )
                val message = if (snapshot.localOnly) {
                    "Your organization's AI policy allows local models only, and no local provider is " +
                        "currently available."
                } else {
                    "No AI provider is permitted by your organization's AI policy. " +
                        "Allowed providers: ${snapshot.providerAllowlist?.joinToString(", ") ?: "none"}."
                }
                emit(ChatChunk(text = message, isComplete = true, finishReason = "policy_blocked"))
                return@flow
            }
            // lastError stays null when every permitted provider was skipped by an open circuit; a
            // generic NetworkError is thrown then.
            throw lastError ?: ProviderError.NetworkError("All providers failed")
        }
    }

    internal fun isCircuitOpen(providerId: String): Boolean {
        val openUntil = circuitOpenUntil[providerId] ?: return false
        // Strict comparison: at exactly openUntil the circuit counts as closed again.
        return currentTimeMillis() < openUntil
    }

    internal fun recordFailure(providerId: String) {
        val count = (failureCounts[providerId] ?: 0) + 1
        failureCounts[providerId] = count
        // Three failures without a success in between open the circuit for 60 000 ms. The count is
        // not reset when the window expires, so after expiry a single further failure (count 4)
        // reopens it at once.
        if (count >= CIRCUIT_OPEN_THRESHOLD) {
            val openUntil = currentTimeMillis() + CIRCUIT_OPEN_DURATION_MS
            circuitOpenUntil[providerId] = openUntil
            Logger.w("AIProviderManager", "Circuit opened for $providerId after $count failures (open for 60s)")
        }
    }

    /**
     * Only the failure count is reset; an already open window still runs to its end.
     */
    internal fun recordSuccess(providerId: String) {
        failureCounts[providerId] = 0
    }

    /** Wall clock in milliseconds, from the multiplatform `kotlin.time.Clock`. */
    internal fun currentTimeMillis(): Long = Clock.System.now().toEpochMilliseconds()

    /**
     * Estimates token usage before sending. Returns a Flow that immediately emits
     * an error chunk if the message would exceed [maxInputTokens], otherwise delegates
     * to the current provider's chat.
     */
    suspend fun chatWithBudget(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition> = emptyList(),
        maxInputTokens: Int = 100_000,
    ): Flow<ChatChunk> {
        val estimatedTokens = TokenEstimator.estimateMessages(messages, model)
        // An estimate equal to the limit is still sent.
        if (estimatedTokens > maxInputTokens) {
            return flow {
                emit(ChatChunk(text = "[Budget exceeded: estimated $estimatedTokens tokens > limit $maxInputTokens]", isComplete = true))
            }
        }
        // This path calls the current provider directly: no model allowlist check, circuit check
        // or fallback happens here.
        return _currentProvider.value.chat(model, messages, tools)
    }

    private val availabilityCache = mutableMapOf<String, Pair<Boolean, Long>>()
    fun getCachedAvailability(id: String): Boolean? {
        val (available, timestamp) = availabilityCache[id] ?: return null
        // Entries older than 30 000 ms report null (unknown) instead of a stale value.
        return if (currentTimeMillis() - timestamp < AVAILABILITY_CACHE_TTL_MS) available else null
    }

    /**
     * Selects the best available provider based on capability requirements and org policy.
     */
    suspend fun selectBestProvider(requiredCapability: String? = null): AIProvider? {
        val candidates = _providers
            .filter { isAllowedByPolicy(it) }
            .filter { !isCircuitOpen(it.identifier) }
        val available = candidates.filter { provider ->
            val cached = getCachedAvailability(provider.identifier)
            // Unknown or expired availability still qualifies; only a fresh false result excludes
            // a provider.
            cached != false
        }
        val filtered = when (requiredCapability) {
            "vision" -> available.filter { provider ->
                provider.listModels().any { it.capabilities?.supportsVision == true }
            }
            "streaming" -> available.filter { provider ->
                provider.listModels().any { it.capabilities?.supportsStreaming != false }
            }
            "tools" -> available.filter { provider ->
                provider.listModels().any { it.supportsTools }
            }
            else -> available
        }
        // Candidates keep registry order, so the highest-priority match wins; null when none
        // remain.
        return filtered.firstOrNull()
    }

    private companion object {
        internal const val CIRCUIT_OPEN_THRESHOLD = 3
        internal const val CIRCUIT_OPEN_DURATION_MS = 60_000L
        internal const val AVAILABILITY_CACHE_TTL_MS = 30_000L
    }
}
