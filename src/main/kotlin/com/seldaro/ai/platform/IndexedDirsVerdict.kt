/*
 * A two-case result: an allowed normalized path, or a refusal reason.
 */
package com.seldaro.ai.platform

sealed class IndexedDirsVerdict {
    data class Allowed(val normalizedPath: String) : IndexedDirsVerdict()
    data class Refused(val reason: String) : IndexedDirsVerdict()
}
