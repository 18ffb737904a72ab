/*
 * Builds the Data card and the confirm and cancel buttons for clearing the cache and signing out,
 * linked by shared MutableState flags. The Data card's clear-cache row only sets confirmClearCache
 * to true. Each confirm button resets its flag to false and then runs its action callback. Each
 * cancel button only resets the flag. Sign-out follows the same pattern with its own flag,
 * confirmSignOut.
 */
package com.seldaro.ai.ui.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.theme.AiSpacing

@Composable
private fun DataCardContent(
    onOpenDataFolder: () -> Unit,
    onNoticesPressed: () -> Unit,
    confirmClearCache: MutableState<Boolean>,
) {
    SectionTitle("Data")
    Spacer(Modifier.height(AiSpacing.md))
    DataActionRow(Icons.Default.FolderOpen, "Open data folder", onOpenDataFolder)
    Spacer(Modifier.height(6.dp))
    // Clearing starts only through ClearCacheButton; this row just raises the flag.
    DataActionRow(Icons.Default.DeleteSweep, "Clear local cache", { confirmClearCache.value = true }, destructive = true)
    Spacer(Modifier.height(6.dp))
    DataActionRow(Icons.AutoMirrored.Filled.OpenInNew, "Open-source notices", onNoticesPressed)
}

@Composable
private fun ClearCacheButton(
    onClearCachePressed: () -> Unit,
    confirmClearCache: MutableState<Boolean>,
) {
    DangerButton("Clear cache", {
        // The flag is set to false before the callback runs, so it is already reset even if
        // onClearCachePressed throws.
        confirmClearCache.value = false; onClearCachePressed()
    })
}

@Composable
private fun CancelClearCacheButton(confirmClearCache: MutableState<Boolean>) {
    GhostButton("Cancel", { confirmClearCache.value = false })
}

@Composable
private fun SignOutButton(
    onSignOutPressed: () -> Unit,
    confirmSignOut: MutableState<Boolean>,
) {
    DangerButton("Sign out", {
        confirmSignOut.value = false; onSignOutPressed()
    })
}

@Composable
private fun CancelSignOutButton(confirmSignOut: MutableState<Boolean>) {
    // Cancelling never calls onSignOutPressed; the caller decides what happens after the flag
    // drops.
    GhostButton("Cancel", { confirmSignOut.value = false })
}
