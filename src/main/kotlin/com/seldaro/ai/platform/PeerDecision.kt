/*
 * Peer check outcome; each Refused field goes into requireSamePeerUser's 403 JSON error.
 */
package com.seldaro.ai.platform

sealed interface PeerDecision {
    data class Allowed(val reason: String) : PeerDecision
    data class Refused(val code: String, val message: String, val hint: String, val retryable: Boolean) : PeerDecision
}
