package com.seldaro.ai.ui.auth

/**
 * Stable Compose `testTag` constants for the profile gate: the name input
 * and its submit button.
 */
object AiProfileGateTags {
    /**
     * Changing either value breaks every lookup written against the old string.
     */
    const val NAME_FIELD = "ai.profilegate.name.field"
    const val NAME_SUBMIT = "ai.profilegate.name.submit"
}
