package com.seldaro.ai.platform

import java.io.File

/**
 * Resolves symlinks and '..'; any exception returns path unchanged.
 */
fun canonicalizePath(path: String): String = try {
    File(path).canonicalPath
} catch (e: Exception) {
    path  // fall back to the original path
}
