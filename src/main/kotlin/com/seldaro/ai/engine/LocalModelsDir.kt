package com.seldaro.ai.engine

import com.seldaro.ai.platform.PlatformProvider

/**
 * The models root: a `models` directory beside the database file, or a
 * relative `models` when the database path has no parent directory.
 */
internal fun localModelsDir(provider: PlatformProvider): String {
    val path = provider.databasePath
    val sep = maxOf(path.lastIndexOf('/'), path.lastIndexOf('\\'))
    // A separator at index 0 (e.g. "/app.db") also falls back to relative "models". "/data/app.db"
    // gives "/data/models".
    val base = if (sep <= 0) "models" else path.substring(0, sep) + "/models"
    return base
}
