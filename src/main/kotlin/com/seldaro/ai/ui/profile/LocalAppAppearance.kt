/*
 * Passes the chosen light, dark or system appearance down the composition tree as one shared
 * mutable state, and resolves it to dark or light. Screens read and write the value inside the
 * holder instead of providing a new local. The default holder, set to System, applies only where
 * no provider is present.
 */
package com.seldaro.ai.ui.profile

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The window's appearance, provided by the app start from the stored [APPEARANCE_STORAGE_KEY];
 * the Account screen sets it, and the theme follows it.
 */
val LocalAppAppearance = staticCompositionLocalOf<MutableState<AppAppearance>> { mutableStateOf(AppAppearance.System) }

/** Whether [this] appearance draws dark; [AppAppearance.System] follows the desktop. */
@Composable
fun AppAppearance.isDark(): Boolean = when (this) {
    AppAppearance.Dark -> true
    AppAppearance.Light -> false
    // System defers to the desktop's current dark-mode setting, read during composition.
    AppAppearance.System -> isSystemInDarkTheme()
}
