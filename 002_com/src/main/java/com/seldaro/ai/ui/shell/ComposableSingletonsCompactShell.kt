/*
 * Holds reusable composable pieces for a "More" entry: a single-line caption label, a menu icon
 * described as "More", and an empty row-scoped badge slot.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.seldaro.ai.ui.theme.AiTheme

internal object `ComposableSingletons$CompactShellKt` {

  // Badge content is intentionally empty.
  val `lambda$-2063207103`: @Composable RowScope.() -> Unit = {}

  /**
   * maxLines = 1 keeps a long label from wrapping onto a second line.
   */
  val `lambda$-1980930572`: @Composable () -> Unit = {
      Text("More", maxLines = 1, style = AiTheme.type.caption)
  }

  val `lambda$950167991`: @Composable BoxScope.() -> Unit = {
      Icon(Icons.Default.Menu, "More")
  }
}
