// Stand-in for the maker's UI library press modifier (com.seldaro:ui): a plain click.
package com.seldaro.ui.component.premium

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier

fun Modifier.seldaroPress(onClick: () -> Unit): Modifier = clickable(onClick = onClick)
