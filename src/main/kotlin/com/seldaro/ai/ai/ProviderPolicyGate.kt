package com.seldaro.ai.ai

import com.seldaro.ai.policy.OrgPolicyGate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory enforcement point for org provider policy.
 *
 * Holds the currently-applied allow-lists and the local-only switch, and uses
 * the **same** match precedence and denial reasons as [OrgPolicyGate].
 */
class ProviderPolicyGate {

    /** The applied enforcement inputs. All null/false = permissive (no org policy yet). */
    data class Snapshot(
        val providerAllowlist: List<String>? = null,
        val modelAllowlist: List<String>? = null,
        val localOnly: Boolean = false,
    ) {
        /**
         * An empty list is not null, so it still counts as an applied policy.
         */
        val isPermissive: Boolean
            get() = providerAllowlist == null && modelAllowlist == null && !localOnly
    }

    private val _snapshot = MutableStateFlow(Snapshot())
    val snapshot: StateFlow<Snapshot> = _snapshot.asStateFlow()

    /** Apply org policy. Safe to call repeatedly. */
    fun apply(
        providerAllowlist: List<String>? = null,
        modelAllowlist: List<String>? = null,
        localOnly: Boolean = false,
    ) {
        // Replaces the whole snapshot: an omitted argument resets to its permissive default rather
        // than keeping its earlier value.
        _snapshot.value = Snapshot(providerAllowlist, modelAllowlist, localOnly)
    }

    /** Whether the provider may run at all (provider + local-only dimensions). */
    fun permitsProvider(providerId: String, requiresApiKey: Boolean): Boolean {
        val s = _snapshot.value
        return OrgPolicyGate.permitsProvider(
            s.providerAllowlist, s.localOnly, providerId, requiresApiKey,
        )
    }

    /** Plain-language reason a provider is denied by policy, or null when permitted. */
    fun denialReason(providerId: String, requiresApiKey: Boolean, model: String? = null): String? {
        // Read once so all checks below use one snapshot, even if apply runs meanwhile.
        val s = _snapshot.value
        if (s.isPermissive) return null
        OrgPolicyGate.denialReason(
            s.providerAllowlist, s.localOnly, providerId, requiresApiKey,
        )?.let { return it }
        // Model is checked only after the provider passes; a null model skips the model allowlist.
        return model?.let { OrgPolicyGate.modelDenialReason(s.modelAllowlist, it) }
    }
}
