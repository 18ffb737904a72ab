package com.seldaro.ai.agent

/**
 * Tracks whether the current sequence has been tainted by untrusted input.
 * Once marked, the sequence stays tainted.
 */
interface TaintTracker {
    /**
     * Marking is one-way: later isTainted calls keep returning true.
     */
    fun markTainted(providerId: String)
    fun isTainted(): Boolean
}
