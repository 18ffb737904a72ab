/*
 * Holds two fixed composables: a warning icon tinted with the theme's danger foreground colour,
 * and a fixed text about ending a client's MCP session.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.seldaro.ai.ui.theme.AiTheme

/**
 * Each lambda is a val of an object, so it is built once and every caller gets the same instance.
 */
object ComposableSingletonsConnectedClientsCardKt {
    // Icon shown in the disconnect-client confirmation dialog.
    internal val `lambda$1361934195`: @Composable () -> Unit = {
        Icon(Icons.Default.Warning, null, tint = AiTheme.colors.danger.fg)
    }

    // Body text of the disconnect-client confirmation dialog.
    internal val `lambda$1849007921`: @Composable () -> Unit = {
        Text("This ends the client's current MCP session. It can reconnect with a valid bearer token.")
    }
}
