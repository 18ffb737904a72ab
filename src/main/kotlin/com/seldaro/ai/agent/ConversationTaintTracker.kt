package com.seldaro.ai.agent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Simple [TaintTracker] for a single conversation. Thread-safe.
 *
 * Once [markTainted] is called for any provider id, the conversation stays tainted for the lifetime of this tracker.
 */
class ConversationTaintTracker : TaintTracker {

    /**
     * This is a one-way flag: nothing here ever resets it to false.
     */
    private val _tainted = MutableStateFlow(false)
    val tainted: StateFlow<Boolean> = _tainted.asStateFlow()

    private val _sources = MutableStateFlow<Set<String>>(emptySet())
    val sources: StateFlow<Set<String>> = _sources.asStateFlow()

    override fun isTainted(): Boolean = _tainted.value

    override fun markTainted(providerId: String) {
        // The flag is set before the source is recorded. An observer may briefly see tainted with
        // this provider not yet in sources.
        _tainted.value = true
        // update retries under concurrent calls, so no id is lost.
        _sources.update { it + providerId }
    }

    /** Marks the conversation tainted when the observed content is untrusted. */
    fun observe(provenance: ContentProvenance, providerId: String) {
        // Only Untrusted provenance taints.
        if (provenance == ContentProvenance.Untrusted) markTainted(providerId)
    }
}
