package com.seldaro.ai.engine

import java.io.File

/**
 * The sibling-file writer's io-dispatcher write block: writes the sibling's
 * [bytes] to its [destination] file.
 */
internal class WriteSmallFile(
    private val destination: File,
    private val bytes: ByteArray,
) {
    suspend operator fun invoke() {
        // Creates the file if absent, or replaces whatever it held.
        destination.writeBytes(bytes)
    }
}
