/*
 * Promote outcomes: a new or existing registration carries its record, and a failure carries a
 * code and message.
 */
package com.seldaro.ai.engine.registry

/** Result of a promote attempt. */
sealed interface PromoteResult {
    data class Registered(val record: LocalModelRecord) : PromoteResult
    data class AlreadyRegistered(val record: LocalModelRecord) : PromoteResult
    data class Failed(val code: String, val message: String) : PromoteResult
}
