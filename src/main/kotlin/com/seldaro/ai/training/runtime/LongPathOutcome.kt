/*
 * Sealed result of a long-path check: not needed with a reason, relocated between two files, or
 * too long with a message.
 */
package com.seldaro.ai.training.runtime

import java.io.File

sealed interface LongPathOutcome {
    data class NotNeeded(val reason: String) : LongPathOutcome
    data class Relocated(val from: File, val to: File) : LongPathOutcome
    data class PathTooLong(val from: File, val message: String) : LongPathOutcome
}
