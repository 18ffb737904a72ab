/*
 * Result of a managed-runner pull, either success or failure with a reason.
 */
package com.seldaro.ai.ai.catalog

sealed interface ManagedPullResult {
    data object Succeeded : ManagedPullResult
    data class Failed(val reason: String) : ManagedPullResult
}
