/*
 * Holds three fixed composable lambdas for a pricing-model picker: a heading, a robot icon
 * labelled as the selector, and a check icon marking the chosen model.
 */
package com.seldaro.ai.ui.screens.cost

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsPricingReferenceKt {
  internal val `lambda$446894875`: @Composable () -> Unit = {
    Text("Pricing Model (for cost estimates)")
  }

  internal val `lambda$692702749`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.SmartToy, contentDescription = "Pricing model selector")
  }

  /**
   * Its content description is read by accessibility services, so this check conveys the selection
   * state rather than serving as decoration.
   */
  internal val `lambda$1919186196`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Check, contentDescription =
        "Currently selected pricing model")
  }
}
