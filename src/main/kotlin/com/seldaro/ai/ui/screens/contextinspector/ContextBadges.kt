/*
 * Provides small labelled badge composables. Scope, category and entity badges all delegate to
 * StatusPill and differ only in the status role they pass. The scope badge picks its role through
 * scopeStatus. The tag chip draws its own bordered Surface from theme colours and radii instead.
 */
package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Maps a scope (SESSION / PROJECT / GLOBAL) to a shared status role.
 */
fun scopeStatus(scope: String): AiStatus = when (scope) {
  "SESSION" -> AiStatus.Info
  "PROJECT" -> AiStatus.Success
  "GLOBAL" -> AiStatus.Warning
  else -> AiStatus.Neutral
}

/** Shared scope badge. */
@Composable
fun ScopeBadge(scope: String, modifier: Modifier = Modifier) {
  // The match in scopeStatus is exact and case-sensitive, so a lowercase "session" or an unknown
  // scope gets the Neutral role.
  StatusPill(label = scope, status = scopeStatus(scope), modifier = modifier)
}

/** Shared category badge. */
@Composable
fun CategoryBadge(category: String, modifier: Modifier = Modifier) {
  // The role is Neutral whatever the category text is.
  StatusPill(label = category, status = AiStatus.Neutral, modifier = modifier)
}

/** Shared entity chip (info accent). */
@Composable
fun EntityChipLabel(name: String, modifier: Modifier = Modifier) {
  StatusPill(label = name, status = AiStatus.Info, modifier = modifier)
}

/** Shared tag chip. */
@Composable
fun TagChip(tag: String, modifier: Modifier = Modifier) {
  val c = AiTheme.colors
  Surface(
    modifier = modifier,
    shape = RoundedCornerShape(AiRadius.xs),
    color = c.panelAlt,
    border = androidx.compose.foundation.BorderStroke(AiRadius.hairline, c.borderSubtle)
  ) {
    // Padding sits on the Text inside the Surface, so the hairline border and background enclose
    // the padded label.
    Text(
      text = tag,
      modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
      color = c.textSecondary,
      style = AiTheme.type.caption
    )
  }
}
