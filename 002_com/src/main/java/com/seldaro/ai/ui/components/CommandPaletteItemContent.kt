/*
 * Renders one command palette list entry at a given position: an optional group header followed by
 * a PaletteRow. Selection is shared through selectedIndex, which a row writes when selected, while
 * safeIndex decides which row draws highlighted.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.commands.PaletteCommand
import com.seldaro.ai.ui.theme.AiColors
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

class CommandPaletteItemContent(
    private val items: List<PaletteCommand>,
    private val recentIds: List<String>,
    private val colors: AiColors,
    private val safeIndex: Int,
    private val selectedIndex: MutableIntState,
    private val onExecuted: (PaletteCommand) -> Unit,
    private val results: State<List<PaletteCommand>>,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cmd = items[index]
        // At index 0 there is no previous entry, so the first group is compared against null.
        val previousGroup = results.value.getOrNull(index - 1)?.group
        // Group headers are only shown while browsing without a query, whenever the group changes.
        if (query.value.isBlank() && cmd.group != previousGroup) {
            // The first header reads Recent when the command at index 0 has its id in recentIds;
            // every later header shows the group name.
            val label = if (index == 0 && recentIds.contains(cmd.id)) "Recent" else cmd.group
            Text(
                label.uppercase(),
                modifier = Modifier.padding(start = 14.dp, top = AiSpacing.sm, bottom = AiSpacing.xs),
                color = colors.textTertiary,
                style = AiTheme.type.overline,
            )
        }
        // The highlight comes from safeIndex, not from the live selectedIndex value.
        val selected = index == safeIndex
        PaletteRow(
            command = cmd,
            selected = selected,
            onSelect = { selectedIndex.intValue = index },
            onExecute = { onExecuted(cmd) },
        )
    }
}
