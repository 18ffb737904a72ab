/*
 * Path check result: either an allowed real path, or a coded refusal.
 */
package com.seldaro.ai.platform

sealed interface PathDecision {
    data class Allowed(val realPath: String) : PathDecision
    data class Refused(val code: String, val message: String, val path: String) : PathDecision
}
