/*
 * Defines one fixed composable, run in a ColumnScope, that stacks five token-saving tips as
 * CostTip rows with subtle dividers between them. The tips recommend cheaper tool calls: outlines
 * over full files, line ranges, symbol search, single-chunk reads and batching.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Compress
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

internal object ComposableSingletonsSavingsSectionKt {
  /**
   * The ColumnScope receiver lets this lambda fill a column-scoped slot, but the body nests its
   * own Column rather than placing the tips straight into the receiving scope.
   */
  internal val `lambda$651910620`: @Composable ColumnScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
      CostTip(icon = Icons.Default.Description, title = "Use get_file_structure instead of get_file",
          body =
              "get_file_structure returns symbol outlines without code bodies, saving ~95% of tokens compared to reading the full file.")
      // Dividers appear only between tips, four for five tips, so no line trails the last one.
      HorizontalDivider(color = AiTheme.colors.borderSubtle)
      CostTip(icon = Icons.Default.FilterAlt, title = "Use line ranges with get_file", body =
          "Specify startLine/endLine to read only the portion you need instead of the entire file.")
      HorizontalDivider(color = AiTheme.colors.borderSubtle)
      CostTip(icon = Icons.Default.Search, title = "Use search_symbols for targeted lookups", body =
          "Instead of reading multiple files, search for the specific symbol you need to minimize token usage.")
      HorizontalDivider(color = AiTheme.colors.borderSubtle)
      // The percentages in these bodies are fixed text, not computed from any measured token
      // usage.
      CostTip(icon = Icons.Default.Compress, title = "Use get_chunk for single functions", body =
          "get_chunk returns only the function or class body, using ~90% fewer tokens than reading the full file.")
      HorizontalDivider(color = AiTheme.colors.borderSubtle)
      CostTip(icon = Icons.Default.Inventory2, title = "Batch related queries", body =
          "Combine related lookups into fewer calls to reduce per-call overhead and token consumption.")
    }
  }
}
