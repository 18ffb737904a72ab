package com.seldaro.ai.platform

import java.io.File

/**
 * Centralized resolver for the application's local directories. Default
 * base is `~/.seldaro-ai/`. Override via the `SELDARO_HOME` environment
 * variable or the `seldaro.home` system property.
 */
object AppDirs {

    const val HOME_ENV = "SELDARO_HOME"
    const val HOME_PROPERTY = "seldaro.home"
    const val DEFAULT_DIR_NAME = ".seldaro-ai"
    const val LOGS_DIR_NAME = "logs"

    /**
     * The mkdirs result is ignored, so the returned directory may still not exist.
     */
    fun home(
        environment: AppDirsEnvironment = AppDirsEnvironment.System,
    ): File = resolveHome(environment).also { it.mkdirs() }

    fun resolveHome(
        environment: AppDirsEnvironment = AppDirsEnvironment.System,
    ): File {
        overrideValue(environment)?.let { override ->
            return expand(override, environment)
        }
        // Without a usable user.home the default becomes ./.seldaro-ai, made absolute against the
        // working directory.
        val userHome = environment.property("user.home")?.takeIf { it.isNotBlank() } ?: "."
        return File(userHome, DEFAULT_DIR_NAME).absoluteFile
    }

    /** Whether the home directory was explicitly configured (env or property). */
    fun explicitHome(
        environment: AppDirsEnvironment = AppDirsEnvironment.System,
    ): Boolean = overrideValue(environment) != null

    fun logs(environment: AppDirsEnvironment = AppDirsEnvironment.System): File =
        File(resolveHome(environment), LOGS_DIR_NAME).also { it.mkdirs() }

    private fun overrideValue(environment: AppDirsEnvironment): String? {
        // The environment variable wins over the system property; values are trimmed, and blank
        // ones count as unset.
        environment.env(HOME_ENV)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        environment.property(HOME_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return null
    }

    private fun expand(raw: String, environment: AppDirsEnvironment): File {
        val userHome = environment.property("user.home")?.takeIf { it.isNotBlank() }
        val expanded = when {
            userHome == null -> raw
            raw == "~" -> userHome
            // Only a bare "~" or a "~/" or "~\" prefix is expanded, e.g. "~/x" with home /u gives
            // /u/x; "~name" stays literal.
            raw.startsWith("~/") || raw.startsWith("~\\") ->
                File(userHome, raw.substring(2)).path
            else -> raw
        }
        return File(expanded).absoluteFile
    }
}
