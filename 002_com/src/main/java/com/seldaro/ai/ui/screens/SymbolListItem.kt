/*
 * Draws one lazy-list row: the entry at the given index through SymbolRow, then a themed divider
 * beneath it.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Symbol list row plus divider.
 */
private class SymbolListItem(
    private val items: List<Any?>,
    private val onSymbolClick: ((FileStructureEntry) -> Unit)?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item is not a FileStructureEntry.
        val sym = items[index] as FileStructureEntry
        // A null onSymbolClick gives SymbolRow a null onClick; otherwise the wrapper lambda is
        // remembered per callback and entry, so it is rebuilt only when either changes.
        SymbolRow(
            entry = sym,
            onClick = onSymbolClick?.let { callback -> remember(callback, sym) { { callback(sym) } } },
        )
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = AiSpacing.lg),
            color = AiTheme.colors.borderSubtle,
        )
    }
}
