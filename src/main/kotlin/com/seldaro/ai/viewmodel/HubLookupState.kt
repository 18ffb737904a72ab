package com.seldaro.ai.viewmodel

/**
 * State of a hub model-info lookup: `Idle`, `Resolving`, `Resolved` or `Failed`.
 */
sealed interface HubLookupState {
    data object Idle : HubLookupState

    data object Resolving : HubLookupState

    data class Resolved(val info: HubModelInfo) : HubLookupState

    /**
     * Keeps only a message string; the causing exception is not retained.
     */
    data class Failed(val message: String) : HubLookupState
}
