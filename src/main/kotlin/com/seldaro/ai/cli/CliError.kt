package com.seldaro.ai.cli

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

// --- Envelope ---------------------------------------------------------------

/**
 * The error envelope's `error` object. `code` is one of the constants below;
 * `hint` is optional guidance shown to whoever drives the CLI.
 */
@Serializable
data class CliError(
    val code: String,
    val message: String,
    val hint: String? = null,
    val detail: JsonObject? = null,
) {
    /**
     * These strings are the serialized `code` values clients see in the envelope, so renaming one
     * changes the output contract, not just Kotlin code.
     */
    companion object {
        const val REMOTE_UNSUPPORTED = "remote_unsupported"
        const val UNKNOWN_COMMAND = "unknown_command"
        const val BAD_USAGE = "bad_usage"
        const val NOT_AUTHENTICATED = "not_authenticated"
        const val APP_UNREACHABLE = "app_unreachable"
        const val CONFIRMATION_REQUIRED = "confirmation_required"
        const val INTERNAL = "internal"
    }
}
