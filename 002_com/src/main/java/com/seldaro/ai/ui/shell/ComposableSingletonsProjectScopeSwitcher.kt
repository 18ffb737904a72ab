/*
 * Holds the add-project entry's composable pieces: a body-styled "Add a project…" label and a
 * small plus icon.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiTheme

internal object `ComposableSingletons$ProjectScopeSwitcherKt` {

  val `lambda$976553083`: @Composable () -> Unit = {
    Text("Add a project…", style = AiTheme.type.body)
  }

  /**
   * A null content description marks the icon as decorative, so accessibility services skip it.
   */
  val `lambda$1726856920`: @Composable () -> Unit = {
    Icon(Icons.Default.Add, null, Modifier.size(16.dp))
  }
}
