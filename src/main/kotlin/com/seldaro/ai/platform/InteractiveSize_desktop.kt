package com.seldaro.ai.platform

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Desktop minimum interactive (pointer target) size.
fun platformMinInteractiveSize(): Dp = 36.dp
