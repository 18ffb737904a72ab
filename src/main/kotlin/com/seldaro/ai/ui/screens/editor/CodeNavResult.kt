/*
 * Groups symbol definitions, cross-references and call-graph callers into one result, each list
 * empty by default.
 */
package com.seldaro.ai.ui.screens.editor

import com.seldaro.ai.model.CallGraphEntry
import com.seldaro.ai.model.CrossReferenceResult
import com.seldaro.ai.model.SymbolSearchResult

data class CodeNavResult(
    val definitions: List<SymbolSearchResult> = emptyList(),
    val references: List<CrossReferenceResult> = emptyList(),
    val callers: List<CallGraphEntry> = emptyList(),
) {
    /**
     * True only when all three lists have no entries.
     */
    val isEmpty get() = definitions.isEmpty() && references.isEmpty() && callers.isEmpty()
}
