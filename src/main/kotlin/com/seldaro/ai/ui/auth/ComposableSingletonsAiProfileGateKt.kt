package com.seldaro.ai.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The lambda is created once here, so every use shares one instance.
 */
object `ComposableSingletons$AiProfileGateKt` {
  // Label content for the full name field in the profile gate.
  internal val `lambda$1286125431`: @Composable () -> Unit = { Text("Full name") }
}
