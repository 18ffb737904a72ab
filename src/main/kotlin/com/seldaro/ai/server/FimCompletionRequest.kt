package com.seldaro.ai.server

object FimCompletionRequest {
    /** Derives file_content and cursor position from the flat prompt string. */
    fun deriveInputs(prompt: String, suffix: String = ""): FimInputs {
        val fileContent = prompt + suffix
        val cursorLine = prompt.count { it == '\n' }
        val cursorCol = prompt.substringAfterLast('\n', prompt).length
        return FimInputs(fileContent, cursorLine, cursorCol)
    }
}
