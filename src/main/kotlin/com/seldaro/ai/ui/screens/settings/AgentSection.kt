/*
 * Builds the agent settings screen: a card with two switch rows and a run-retention number field,
 * followed by a separate auto-route card of policy chips. Each control reads its value by
 * collecting a view-model flow with collectAsState and writes changes back through that view
 * model's setter, so what is shown always follows the stored value. The retention field is the one
 * exception, because it also keeps a local text buffer. In the auto-route card, an organization
 * lock read from AutoRouter overrides the policy that is displayed but never the one that is
 * stored.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AgentViewModel
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.viewmodel.SettingsViewModel

/** Agent memory & integration toggles. */
@Composable
fun AgentSection(modifier: Modifier = Modifier) {
    // AgentViewModel is resolved with koinInject, straight from the Koin container as
    // AgentAutoRouteSection does, while the other two view models come through koinViewModel.
    val agentVm = koinInject<AgentViewModel>()
    val appVm = koinViewModel<AppViewModel>()
    val settingsVm = koinViewModel<SettingsViewModel>()
    // Both switches are controlled, so a flip only shows once the setter updates the flow being
    // collected here.
    val autoSummarize by agentVm.autoSummarizeEnabled.collectAsState()
    val learnFromPr by appVm.learnFromPrEnabled.collectAsState()

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
        PanelCard(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                SettingToggleRow(
                    title = "Auto-summarize old conversation turns when context fills",
                    description = "When the active model's context window crosses 70% full, older turns are " +
                        "silently rolled into a single summary. Pinned messages are protected.",
                    checked = autoSummarize,
                    onCheckedChange = agentVm::setAutoSummarizeEnabled,
                )
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                SettingToggleRow(
                    title = "Learn from PRs",
                    description = "Every 30 minutes, scan recent commits and write touched files + decisions " +
                        "into the local knowledge graph. Powers `recall_decisions_for_file`. Off by default — " +
                        "nothing leaves your machine.",
                    checked = learnFromPr,
                    onCheckedChange = appVm::setLearnFromPrEnabled,
                )
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                AgentRunsRetentionRow(settingsVm)
            }
        }

        AgentAutoRouteSection()
    }
}

/** Inline keep-last-N setting for Agent Runs history retention. */
@Composable
private fun AgentRunsRetentionRow(vm: SettingsViewModel) {
    // Keying remember on retention resets the text buffer whenever the stored value changes. For
    // example, going from 50 to typed "507" saves 507, and the field re-keys to "507". Typing
    // "050" saves 50, which matches the stored value, so the text stays "050".
    val retention by vm.agentRunsRetention.collectAsState()
    var text by remember(retention) { mutableStateOf(retention.toString()) }
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs / 2)) {
            Text(
                text = "Run history retention",
                style = AiTheme.type.bodyStrong,
                color = AiTheme.colors.textPrimary,
            )
            Text(
                text = "Keep only the most recent runs in Agent Runs history; older rows and their spilled " +
                    "transcript files are deleted after each completed run. 0 = unlimited.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
        OutlinedTextField(
            value = text,
            onValueChange = { raw ->
                val digits = raw.filter { it.isDigit() }.take(6)
                text = digits
                digits.toIntOrNull()?.let(vm::setAgentRunsRetention)
            },
            modifier = Modifier.width(96.dp),
            textStyle = AiTheme.type.body,
            singleLine = true,
        )
    }
}

/**
 * Reusable switch row. The text column's weight(1f) takes all the spare width, so long
 * descriptions wrap and the Switch stays at its natural size at the right edge.
 */
@Composable
fun SettingToggleRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        // Half of the xs spacing token separates title from description. This matches the
        // retention row so the rows line up visually.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs / 2)) {
            Text(
                text = title,
                style = AiTheme.type.bodyStrong,
                color = AiTheme.colors.textPrimary,
            )
            Text(
                text = description,
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
        )
    }
}

@Composable
fun AgentAutoRouteSection(modifier: Modifier = Modifier) {
    val vm = koinInject<com.seldaro.ai.viewmodel.AgentViewModel>()
    val policy by vm.routingPolicy.collectAsState()
    // The lock state comes from AutoRouter rather than from the view model that holds the user's
    // chosen policy.
    val autoRouter = org.koin.compose.koinInject<com.seldaro.ai.ai.routing.AutoRouter>()
    val orgLocked by autoRouter.isOrgLocked.collectAsState()
    // While locked, the chips and icons show LOCAL_ONLY, but policy itself is never overwritten.
    // When isOrgLocked turns false, the user's own selection reappears without any write.
    val effectivePolicy = if (orgLocked) com.seldaro.ai.ai.routing.RoutingPolicy.LOCAL_ONLY else policy
    PanelCard(
        title = "Auto-route",
        modifier = modifier.fillMaxWidth(),
        titleTrailing = {
            if (orgLocked) {
                // The pill is drawn in the card's title area only while the lock holds. Otherwise
                // the title has no trailing content.
                StatusPill("Locked: Local only", status = AiStatus.Warning, icon = Icons.Default.Lock)
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Text(
                text = "Let Quillmark pick the best provider for each message — local for quick " +
                    "tasks, cloud for heavy refactors. The chosen provider is shown as an " +
                    "\"Auto →\" pill below each reply so you can see (and override) the decision.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
            // Policies are laid out in rows of up to three chips in enum declaration order. Five
            // entries, for instance, would give one row of three and one row of two.
            com.seldaro.ai.ai.routing.RoutingPolicy.entries.chunked(3).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm - 2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { entry ->
                        FilterChip(
                            selected = effectivePolicy == entry,
                            onClick = { if (!orgLocked) vm.setRoutingPolicy(entry) },
                            label = { Text(entry.displayName, style = AiTheme.type.caption) },
                            modifier = Modifier.height(32.dp),
                            enabled = !orgLocked || entry == com.seldaro.ai.ai.routing.RoutingPolicy.LOCAL_ONLY,
                            leadingIcon = if (effectivePolicy == entry) {
                                {
                                    // Only the selected chip gets a leading icon: a lock while the
                                    // organization forces the choice, a check when the user made
                                    // it.
                                    Icon(
                                        imageVector = if (orgLocked) Icons.Default.Lock else Icons.Default.Check,
                                        contentDescription = null,
                                        modifier = Modifier.size(14.dp),
                                    )
                                }
                            } else null,
                        )
                    }
                }
            }
            // The locked message replaces the policy text, since describing the stored policy
            // would not match what is actually in force.
            val description = if (orgLocked) {
                "Routing is locked to \"Local only\" by your organization's AI policy. " +
                    "Your own preference is kept and restored if the policy lifts."
            } else {
                // This uses the stored policy rather than effectivePolicy. The two differ only
                // while locked, and that branch is handled above.
                policy.description
            }
            Text(
                text = description,
                style = AiTheme.type.caption,
                color = if (orgLocked) AiTheme.colors.warning.fg else AiTheme.colors.textSecondary,
            )
        }
    }
}
