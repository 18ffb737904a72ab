/*
 * Renders one row of a lazy list of knowledge entities by index. The row reads whether it is
 * expanded from a single shared id, so expanding one row collapses the one that was open before.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.seldaro.ai.db.KgEntity

private class TeamKnowledgeItemContent(
    private val items: List<KgEntity>,
    private val now: Long,
    private val expandedId: MutableState<Long?>,
) : @Composable (LazyItemScope, Int, Composer?, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        `$composer`: Composer?,
        `$changed`: Int
    ) {
        val entity = items[index]
        // With expandedId holding 7, only the row whose entity id is 7 renders expanded.
        val expanded = expandedId.value == entity.id
        // Toggling collapses the row when it is already expanded, otherwise expands it.
        val onToggle = remember(
            entity
        ) {
            {
                // Read when clicked rather than during composition, so the remembered lambda sees
                // the latest value.
                val current = expandedId.value

                expandedId.value = if (current == entity.id) {
                    null
                } else {
                    entity.id
                }
            } 
        }
        KnowledgeEntityRow(
            entity = entity,
            now = now,
            expanded = expanded,
            onToggle = onToggle
        )
    }
}
