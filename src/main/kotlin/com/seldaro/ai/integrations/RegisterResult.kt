package com.seldaro.ai.integrations

/** Result of registering with an AI client. */
internal sealed class RegisterResult {

    /**
     * The config file was created/updated successfully.
     *
     * @property configPath Path of the file we wrote, kept for the UI to display.
     * @property restartHint Short user-facing string like "Restart Cursor to activate
     *   seldaro-accounting."
     */
    data class Success(
        val configPath: String,
        val restartHint: String,
    ) : RegisterResult()

    /**
     * The register attempt failed. [reason] is a short user-facing string (not a stack trace).
     */
    data class Failure(val reason: String) : RegisterResult()

    /**
     * The client (or current platform) doesn't support a config-file path the registrar
     * knows how to write.
     */
    data object UnsupportedOnPlatform : RegisterResult()
}
