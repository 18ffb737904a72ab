/*
 * Renders a settings section with one card per domain pack from the registry, each with an enable
 * switch, a tool summary, an API key editor and the pack's gateway scopes. DomainPacksSection
 * observes the registry's pack list and the activation's enabled ids as Compose state, so the
 * cards follow those flows rather than local state. Each card's switch reports back to
 * PackActivation.setEnabled, and PackCredentialField reads the stored key under the pack's
 * credentialKey, keeps edits local, and writes or deletes it only when Save is pressed.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.seldaro.ai.packs.DomainPackManifest
import com.seldaro.ai.packs.PackActivation
import com.seldaro.ai.packs.PackRegistry
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/**
 * Per-pack enable toggles + credentials for every registered domain pack.
 *
 * Adding a new domain pack surfaces here automatically: the list comes from
 * [PackRegistry], not a hardcoded screen list.
 */
@Composable
fun DomainPacksSection(modifier: Modifier = Modifier) {
    // Dependencies come from Koin at composition time, so all cards share the same registry,
    // activation and credential storage.
    val packRegistry: PackRegistry = koinInject()
    val packActivation: PackActivation = koinInject()
    val credentialStorage: CredentialStorage = koinInject()

    // collectAsState recomposes this section whenever the registered packs or the enabled-id set
    // emits a new value.
    val packs by packRegistry.packs.collectAsState()
    val enabledIds by packActivation.enabledPackIds.collectAsState()

    // Keyed on Unit, so the sync runs once when the section enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) { packActivation.syncFromSettings() }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        // Cards follow the registry's list order, and each pack's enabled state is just membership
        // of its id in enabledIds.
        packs.forEach { pack ->
            val isEnabled = pack.id in enabledIds
            // The callback holds no local toggle state, so the switch only flips once
            // enabledPackIds emits a set that includes or drops the pack's id.
            DomainPackCard(
                pack = pack,
                enabled = isEnabled,
                onEnabledChange = { on ->
                    packActivation.setEnabled(pack.id, on)
                    Logger.i("SettingsScreen", "Domain pack '${pack.id}' ${if (on) "enabled" else "disabled"}")
                },
                credentialStorage = credentialStorage,
            )
        }
    }
}

@Composable
private fun DomainPackCard(
    pack: DomainPackManifest,
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    credentialStorage: CredentialStorage,
) {
    // Counts the tools whose readOnly flag is false; for example, 5 tools with 2 read-only gives
    // 3.
    val mutatingCount = pack.tools.count { !it.readOnly }
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        title = "${pack.displayName} Pack",
        titleTrailing = {
            if (enabled) StatusPill("Enabled", AiStatus.Success)
            Switch(checked = enabled, onCheckedChange = onEnabledChange)
        },
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(pack.description, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)

            // With 5 tools, domain "notes", 3 mutating and version 1.2, this reads "5 tools
            // (notes_*) • 3 mutating — … v1.2", and " • built-in" is appended only for built-in
            // packs.
            Text(
                "${pack.tools.size} tools (${pack.domain}_*) • $mutatingCount mutating — " +
                    "mutating calls require your approval, like file writes. v${pack.version}" +
                    if (pack.isBuiltin) " • built-in" else "",
                style = AiTheme.type.codeSmall,
                color = AiTheme.colors.textTertiary,
            )

            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            PackCredentialField(pack, credentialStorage)

            // The scopes the pack's gateway grants — the user mints their key with these.
            if (pack.requiredScopes.isNotEmpty()) {
                Text(
                    "Gateway scopes used by this pack — mint your key with only the ones you want the agent to have:",
                    style = AiTheme.type.caption, color = AiTheme.colors.textSecondary,
                )
                // chunked(3) lays the scopes out in rows of at most three, so 7 scopes give rows
                // of 3, 3 and 1.
                pack.requiredScopes.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.Top) {
                        // Only scopes whose text starts with the exact, case-sensitive prefix
                        // "WRITE" get the warning pill, and all others are neutral.
                        row.forEach { scope ->
                            StatusPill(
                                scope,
                                if (scope.startsWith("WRITE")) AiStatus.Warning else AiStatus.Neutral,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PackCredentialField(pack: DomainPackManifest, credentialStorage: CredentialStorage) {
    // Keyed on credentialKey so that the field reloads if this slot is reused for another pack,
    // and a missing stored value starts as empty text.
    var key by remember(pack.credentialKey) {
        mutableStateOf(credentialStorage.get(pack.credentialKey) ?: "")
    }
    var visible by remember { mutableStateOf(false) }
    var justSaved by remember { mutableStateOf(false) }
    // Keyed on justSaved, so the effect restarts whenever the flag changes, and the label clears
    // 2000 ms after it becomes true; a Save while it is already true does not change the key and
    // does not restart the timer.
    LaunchedEffect(justSaved) {
        if (justSaved) {
            delay(2000)
            justSaved = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            Text("API key", style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            // The pill checks what is stored, not the text being edited, so typing alone never
            // turns it to "Configured".
            if (credentialStorage.get(pack.credentialKey).isNullOrBlank()) {
                StatusPill("Not configured", AiStatus.Neutral)
            } else {
                StatusPill("Configured", AiStatus.Success)
            }
            if (justSaved) Text("Saved", style = AiTheme.type.caption, color = AiTheme.colors.success.fg)
        }
        // The endpoint, header name and storage key shown here all come from the pack manifest.
        Text(
            "Minted on your server (POST ${pack.baseUrlKey}/keys) and sent as the ${pack.authHeader} header. " +
                "Stored locally as '${pack.credentialKey}' — never synced.",
            style = AiTheme.type.caption, color = AiTheme.colors.textSecondary,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = key,
                onValueChange = { key = it },
                modifier = Modifier.weight(1f),
                textStyle = AiTheme.type.body,
                placeholder = { Text("Paste API key") },
                visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = { visible = !visible }, modifier = Modifier.size(28.dp)) {
                        Icon(
                            imageVector = if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (visible) "Hide key" else "Show key",
                            modifier = Modifier.size(16.dp),
                            tint = AiTheme.colors.textSecondary,
                        )
                    }
                },
            )
            SecondaryButton(
                "Save",
                onClick = {
                    val trimmed = key.trim()
                    if (trimmed.isBlank()) credentialStorage.delete(pack.credentialKey)
                    else credentialStorage.set(pack.credentialKey, trimmed)
                    justSaved = true
                    Logger.i("SettingsScreen", "Domain pack '${pack.id}' credential updated")
                },
                size = AiButtonSize.Compact,
            )
        }
    }
}
