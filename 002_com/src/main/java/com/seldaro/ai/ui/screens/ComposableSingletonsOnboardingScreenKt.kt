/*
 * Renders a fixed list of five feature lines, each an accent-tinted 16 dp icon beside body text,
 * stacked with small vertical spacing. The lambda takes ColumnScope as its receiver, so it can
 * only be invoked where a column scope is supplied. It holds no state and reads colors, type and
 * spacing from the theme at composition time.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Summarize
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** Composable lambdas used by the onboarding screen. */
object ComposableSingletonsOnboardingScreenKt {
  /** Content of the onboarding panel card: one icon row per feature. */
  internal val `lambda$1731677115`: @Composable ColumnScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
      // Each pair is an icon and its label. List order is display order, and the list is rebuilt
      // on every recomposition because it is not remembered.
      val features = listOf(
          Icons.Default.Search to "Semantic code search across all your projects",
          Icons.Default.Functions to "Symbol-level navigation (classes, functions, types)",
          Icons.Default.Description to "File content retrieval with line ranges",
          Icons.Default.AccountTree to "Import/dependency analysis",
          Icons.Default.Summarize to "Project overviews and file structure outlines",
      )
      // The gap between icon and label is md spacing minus 2 dp, so it follows theme spacing
      // changes.
      features.forEach { (icon, text) ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md - 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
          // A null contentDescription makes screen readers skip the icon and read only the label
          // beside it.
          Icon(
              icon,
              contentDescription = null,
              modifier = Modifier.size(16.dp),
              tint = AiTheme.colors.accent,
          )
          Text(text, style = AiTheme.type.body)
        }
      }
    }
  }
}
