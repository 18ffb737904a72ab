/*
 * Jetpack Compose screen for running a store's commerce agent, built on CommerceAgentService. The
 * top composable collects the service's state and polls refreshAll on a fixed interval. It picks
 * what to show from the access value, and in the granted case it hosts five tabs. Each tab reads
 * the same service state, keeps its own dialog and form state with remember, and sends changes
 * through one shared run callback. That callback puts any failure into the single banner above the
 * tabs. The small private composables at the end supply fixed labels, titles and warning texts.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.commerce.AgentActionRecord
import com.seldaro.ai.commerce.AgentTrigger
import com.seldaro.ai.commerce.COMMERCE_POLL_INTERVAL_MS
import com.seldaro.ai.commerce.CommerceAccess
import com.seldaro.ai.commerce.CommerceAgentException
import com.seldaro.ai.commerce.CommerceAgentPolicy
import com.seldaro.ai.commerce.CommerceAgentService
import com.seldaro.ai.commerce.buildSummaryDisplay
import com.seldaro.ai.commerce.formatMinor
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The store agent: its overview, the approval queue (approve, reject), the activity ledger
 * (revert), the money policy and the triggers, all over [CommerceAgentService]. What a session
 * may see follows the service's access: signed out, forbidden (not a store admin) or granted.
 */
@Composable
fun StoreAgentScreen(commerceService: CommerceAgentService) {
    // Each new state emission recomposes this screen. Every tab also collects the same service
    // state itself.
    val state by commerceService.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The tab's ordinal is the tab row's selected index, so StoreTab's declaration order is also
    // the order of the tabs on screen. The tab choice is kept only while this screen stays in
    // composition.
    var tab by remember { mutableStateOf(StoreTab.Overview) }
    // This holds only failures from run. It is kept apart from state.error so it can be dismissed
    // locally.
    var actionError by remember { mutableStateOf<String?>(null) }
    // Runs one action and shows its failure, if any, above the tab.
    val run: (suspend () -> Result<*>) -> Unit = { action ->
        actionError = null
        scope.launch { action().exceptionOrNull()?.let { actionError = it.message ?: "Request failed" } }
    }
    // The Unit key starts this loop once, when the screen enters composition, and cancels it when
    // the screen leaves. The refresh runs before the first delay, so data is requested at once and
    // then every COMMERCE_POLL_INTERVAL_MS.
    LaunchedEffect(Unit) {
        // The loop keeps polling whatever the access value is, including signed out and forbidden.
        // That lets a later refresh move the screen to another branch.
        while (true) {
            commerceService.refreshAll()
            delay(COMMERCE_POLL_INTERVAL_MS)
        }
    }

    Column(Modifier.fillMaxSize().padding(AiSpacing.xl)) {
        PageHeader(title = "Store agent", subtitle = "Your store's commerce agent: what it did, what waits for you, and its limits")
        // Only Granted shows the tabs. The other three branches show a single status view built
        // from the service state.
        when (state.access) {
            CommerceAccess.SignedOut -> EmptyStateView(
                title = "Sign in to manage your store agent",
                description = CommerceAgentException.NotSignedIn().message,
                icon = Icons.Default.Lock,
            )
            CommerceAccess.Forbidden -> EmptyStateView(
                title = "Store admins only",
                description = CommerceAgentException.RequiresStoreAdmin().message,
                icon = Icons.Default.Lock,
            )
            // While access is still unknown, a service error gets a retry banner, and otherwise a
            // loading view shows. Retry launches one extra refreshAll next to the polling loop.
            CommerceAccess.Unknown -> state.error?.let {
                ErrorBanner(it, onRetry = { scope.launch { commerceService.refreshAll() } })
            } ?: LoadingState(label = "Loading your store agent…")
            CommerceAccess.Granted -> {
                // StoreTab.entries follows declaration order, so each Tab's position matches the
                // ordinal used as selectedTabIndex.
                PrimaryTabRow(selectedTabIndex = tab.ordinal) {
                    StoreTab.entries.forEach { t ->
                        Tab(selected = t == tab, onClick = { tab = t }, text = { Text(t.label) })
                    }
                }
                Spacer(Modifier.height(AiSpacing.md))
                (actionError ?: state.error)?.let {
                    ErrorBanner(it, onDismiss = { actionError = null })
                    Spacer(Modifier.height(AiSpacing.sm))
                }
                // weight(1f) gives the tab body the height left under the header, tab row and
                // banner, and the scroll lets long lists scroll inside it.
                Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                    // Switching tabs drops the previous tab from composition. This loses its
                    // remembered state, such as an open dialog or unsaved policy edits.
                    when (tab) {
                        StoreTab.Overview -> OverviewTab(commerceService, run)
                        StoreTab.Approvals -> ApprovalsTab(commerceService, run)
                        StoreTab.Activity -> ActivityTab(commerceService, run)
                        StoreTab.Policy -> PolicyTab(commerceService, run)
                        StoreTab.Triggers -> TriggersTab(commerceService, run)
                    }
                }
            }
        }
    }
}

/**
 * Shows whether the agent is on, a summary-window picker, an activation panel while the agent is
 * unprovisioned, and summary metrics for the chosen window.
 */
@Composable
private fun OverviewTab(service: CommerceAgentService, run: (suspend () -> Result<*>) -> Unit) {
    val state by service.state.collectAsState()
    // Window values are the label strings from SUMMARY_WINDOWS. The default value is selected on
    // first show.
    var window by remember { mutableStateOf(CommerceAgentService.DEFAULT_SUMMARY_WINDOW) }
    // Holds the key fingerprint from a successful activation. It lives only in this tab's
    // composition, so switching tabs clears it.
    var provisioned by remember { mutableStateOf<String?>(null) }
    // Keyed on window, so picking another chip cancels any summary call still running and starts a
    // new one. The return value is unused, and the metrics below read state.summary.
    LaunchedEffect(window) { service.summary(window) }
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            StatusPill(if (state.isAgentOn) "Agent on" else "Agent off", if (state.isAgentOn) AiStatus.Success else AiStatus.Neutral)
            CommerceAgentService.SUMMARY_WINDOWS.forEach { w ->
                FilterChip(selected = w == window, onClick = { window = w }, label = { Text(w) })
            }
        }
        // The activation panel stays until the service reports the agent as provisioned.
        if (!state.isProvisioned) {
            PanelCard(Modifier.fillMaxWidth()) {
                ActivationGrantsPanel()
                Spacer(Modifier.height(AiSpacing.sm))
                // onSuccess records the fingerprint and returns the same Result, so run still
                // reports a failure in the banner.
                PrimaryButton("Activate store agent", onClick = {
                    run { service.provisionAgent().onSuccess { provisioned = it.keyFingerprint } }
                })
            }
        }
        provisioned?.let { KeyValueRow("Agent key fingerprint", it, mono = true) }
        val summary = state.summary
        when {
            // The loading view appears only when no summary exists yet. While another window
            // loads, the previous summary stays on screen. With no summary and no loading, nothing
            // renders here.
            state.summaryLoading && summary == null -> LoadingState(label = "Loading summary…")
            summary != null -> {
                val display = buildSummaryDisplay(summary)
                Text(display.heroSentence, style = AiTheme.type.bodyRead, color = AiTheme.colors.textPrimary)
                display.trendLabel?.let {
                    // An upward trend uses the success colour, and any other trend uses secondary
                    // text.
                    Text(it, style = AiTheme.type.caption, color = if (display.trendIsUp) AiTheme.colors.success.fg else AiTheme.colors.textSecondary)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                    MetricStat("Orders handled", display.ordersHandled.toString(), Modifier.weight(1f))
                    MetricStat("Waiting for you", display.actionsPending.toString(), Modifier.weight(1f))
                    // Money metrics are held in minor units and formatted by formatMinor for
                    // display.
                    MetricStat("Under management", formatMinor(display.autoMovedMinor), Modifier.weight(1f))
                    MetricStat("Held for approval", formatMinor(display.heldForApprovalMinor), Modifier.weight(1f))
                    MetricStat("Time saved", display.estHoursSavedLabel, Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Lists pending approval requests, each with approve and reject buttons that open one confirmation
 * dialog.
 */
@Composable
private fun ApprovalsTab(service: CommerceAgentService, run: (suspend () -> Result<*>) -> Unit) {
    val state by service.state.collectAsState()
    // A null value means no dialog is open. Each button sets the request and the intended outcome.
    var decision by remember { mutableStateOf<ApprovalDecision?>(null) }
    // A single draft reason is shared by all requests. Each button clears it, so text typed for
    // one request does not carry over to another.
    var reason by remember { mutableStateOf("") }
    // The empty view and the Column below both render. With no approvals the Column is simply
    // empty. The title reads as loading while approvalsLoading is set.
    if (state.approvals.isEmpty()) {
        EmptyStateView(
            title = if (state.approvalsLoading) "Loading approvals…" else "Nothing waiting for you",
            description = "Actions above your auto-approve limit wait here for your decision.",
            icon = Icons.Default.Storefront,
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        state.approvals.forEach { request ->
            PanelCard(Modifier.fillMaxWidth(), title = request.action) {
                KeyValueRow("Amount", formatMinor(request.amountMinor), mono = true)
                request.targetId?.let { KeyValueRow("Target", it, mono = true) }
                KeyValueRow("Requested", request.createdAt)
                // A request's own reason is shown only when it has visible text.
                if (request.reason.isNotBlank()) Text(request.reason, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                Spacer(Modifier.height(AiSpacing.sm))
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    PrimaryButton("Approve", onClick = { reason = ""; decision = ApprovalDecision(request, approve = true) }, size = AiButtonSize.Compact)
                    SecondaryButton("Reject", onClick = { reason = ""; decision = ApprovalDecision(request, approve = false) }, size = AiButtonSize.Compact)
                }
            }
        }
    }
    // Dismissing or cancelling clears decision, which removes the dialog without sending anything.
    decision?.let { d ->
        AlertDialog(
            onDismissRequest = { decision = null },
            title = { Text(if (d.approve) "Approve ${d.request.action}?" else "Reject ${d.request.action}?", style = AiTheme.type.title) },
            text = {
                // A rejection sends its reason; an approval's note is optional.
                OutlinedTextField(reason, { reason = it }, label = { Text(if (d.approve) "Note (optional)" else "Reason") })
            },
            confirmButton = {
                PrimaryButton(
                    if (d.approve) "Approve" else "Reject",
                    onClick = {
                        decision = null
                        run {
                            // The dialog closes before the request runs. Blank approval notes are
                            // sent as null, for example "  " becomes null, while a rejection sends
                            // the text as typed, even when it is blank.
                            if (d.approve) service.approve(d.request.requestId, reason.ifBlank { null })
                            else service.reject(d.request.requestId, reason)
                        }
                    },
                )
            },
            dismissButton = { GhostButton("Cancel", onClick = { decision = null }) },
        )
    }
}

/**
 * Shows the agent's action ledger page by page, with a confirmed revert for records marked
 * reversible.
 */
@Composable
private fun ActivityTab(service: CommerceAgentService, run: (suspend () -> Result<*>) -> Unit) {
    val state by service.state.collectAsState()
    // This scope serves only Load more, which is launched directly rather than through run. Its
    // outcome is therefore not checked here.
    val scope = rememberCoroutineScope()
    var reverting by remember { mutableStateOf<AgentActionRecord?>(null) }
    if (state.activity.isEmpty()) {
        EmptyStateView(title = "No activity yet", description = "Every action the agent takes is recorded here.", icon = Icons.Default.Storefront)
    }
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        state.activity.forEach { record ->
            PanelCard(Modifier.fillMaxWidth(), title = record.action, titleTrailing = { StatusPill(record.decision, AiStatus.Neutral) }) {
                KeyValueRow("Amount", formatMinor(record.amountMinor), mono = true)
                record.targetId?.let { KeyValueRow("Target", it, mono = true) }
                if (record.result.isNotBlank()) KeyValueRow("Result", record.result)
                KeyValueRow("When", record.createdAt)
                // Only reversible records get a Revert button, and the button only opens the
                // confirmation dialog.
                if (record.reversible) {
                    Spacer(Modifier.height(AiSpacing.sm))
                    SecondaryButton("Revert", onClick = { reverting = record }, size = AiButtonSize.Compact)
                }
            }
        }
        // A non-null activity cursor means more pages remain, and loadMoreActivity fetches the
        // next one.
        if (state.activityCursor != null) {
            GhostButton("Load more", onClick = { scope.launch { service.loadMoreActivity() } })
        }
    }
    // Confirming reverts by the record's id. The dialog is cleared first, so it closes before the
    // request finishes.
    reverting?.let { record ->
        AlertDialog(
            onDismissRequest = { reverting = null },
            title = { RevertActionTitle() },
            text = { Text("${record.action} · ${formatMinor(record.amountMinor)}", style = AiTheme.type.body) },
            confirmButton = {
                DangerButton("Revert", onClick = {
                    reverting = null
                    run { service.revert(record.id) }
                })
            },
            dismissButton = { GhostButton("Cancel", onClick = { reverting = null }) },
        )
    }
}

/**
 * Editable draft of the agent's money policy, saved as one copy of the loaded policy.
 */
@Composable
private fun PolicyTab(service: CommerceAgentService, run: (suspend () -> Result<*>) -> Unit) {
    val state by service.state.collectAsState()
    // When no policy has loaded yet, the form starts from a default CommerceAgentPolicy.
    val saved = state.policy ?: CommerceAgentPolicy()
    // Every draft field is keyed on saved. When the service publishes a policy that is not equal
    // to the current one, all fields reset to it and unsaved edits are discarded.
    var enabled by remember(saved) { mutableStateOf(saved.enabled) }
    // majorText turns minor units into form text: 150000 becomes "1500", 12345 becomes "123.45"
    // and 5 becomes "0.05".
    var dailyCap by remember(saved) { mutableStateOf(majorText(saved.dailySpendCapMinor)) }
    var autoUnder by remember(saved) { mutableStateOf(majorText(saved.autoApproveUnderMinor)) }
    var approvalAbove by remember(saved) { mutableStateOf(majorText(saved.requiresApprovalAboveMinor)) }
    var maxRefund by remember(saved) { mutableStateOf(majorText(saved.maxRefundMinor)) }
    var maxCoupon by remember(saved) { mutableStateOf(majorText(saved.maxCouponDiscountMinor)) }
    // The percentage is edited as plain integer text.
    var maxPricePct by remember(saved) { mutableStateOf(saved.maxPriceChangePct.toString()) }
    var allowed by remember(saved) { mutableStateOf(saved.allowedActions) }
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // The enabled switch changes only the draft until the policy is saved.
            Switch(enabled, { enabled = it })
            Text("Policy enabled", style = AiTheme.type.body)
        }
        MoneyField("Daily spend cap", dailyCap) { dailyCap = it }
        MoneyField("Auto-approve under", autoUnder) { autoUnder = it }
        MoneyField("Needs approval above", approvalAbove) { approvalAbove = it }
        MoneyField("Max refund", maxRefund) { maxRefund = it }
        MoneyField("Max coupon discount", maxCoupon) { maxCoupon = it }
        OutlinedTextField(
            maxPricePct, { maxPricePct = it },
            label = { MaxPriceChangeLabel() },
            supportingText = { MaxPriceChangeHelp() },
            singleLine = true,
        )
        SectionLabel("Money actions the agent may take")
        // Only actions in GATEABLE_ACTIONS get a checkbox. Ticking adds the action to the draft
        // set and unticking removes it.
        CommerceAgentService.GATEABLE_ACTIONS.forEach { action ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(action in allowed, { on -> allowed = if (on) allowed + action else allowed - action })
                Text(action, style = AiTheme.type.body)
            }
        }
        // copy keeps every policy field this form does not edit. Money text that does not parse is
        // saved as majorToMinor(0.0).
        PrimaryButton("Save policy", loading = state.policyLoading, onClick = {
            val policy = saved.copy(
                enabled = enabled,
                dailySpendCapMinor = minorOf(dailyCap),
                autoApproveUnderMinor = minorOf(autoUnder),
                requiresApprovalAboveMinor = minorOf(approvalAbove),
                maxRefundMinor = minorOf(maxRefund),
                maxCouponDiscountMinor = minorOf(maxCoupon),
                maxPriceChangePct = maxPricePct.trim().toIntOrNull() ?: 0,
                allowedActions = allowed,
            )
            run { service.savePolicy(policy) }
        })
    }
}

/**
 * Single-line money input with a rupee prefix. The text is parsed only when the policy is saved.
 */
@Composable
private fun MoneyField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, label = { Text(label) }, prefix = { RupeeSymbol() }, singleLine = true)
}

// Minor units shown as major units in the form, and the form's major units back to minor units.
private fun majorText(minor: Long): String = if (minor % 100 == 0L) (minor / 100).toString() else (minor / 100.0).toString()

/**
 * Trims the text and parses it as a decimal, treating blank or invalid text as 0.0, then converts
 * major units with majorToMinor.
 */
private fun minorOf(major: String): Long = CommerceAgentService.majorToMinor(major.trim().toDoubleOrNull() ?: 0.0)

/**
 * Lists the event triggers, each with an enable switch and a Fire now button behind a
 * confirmation.
 */
@Composable
private fun TriggersTab(service: CommerceAgentService, run: (suspend () -> Result<*>) -> Unit) {
    val state by service.state.collectAsState()
    // Holds the trigger waiting for confirmation. Null means the dialog is hidden.
    var firing by remember { mutableStateOf<AgentTrigger?>(null) }
    if (state.triggers.isEmpty()) {
        EmptyStateView(
            title = if (state.triggersLoading) "Loading triggers…" else "No triggers",
            description = "A trigger runs the agent when a store event happens.",
            icon = Icons.Default.Storefront,
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        state.triggers.forEach { trigger ->
            PanelCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    Column(Modifier.weight(1f)) {
                        Text("On ${trigger.event}", style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
                        // Names the agent that the trigger runs, shown in the small code style.
                        Text("runs ${trigger.agentId}", style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary)
                    }
                    // Fire now only opens the confirmation dialog and does not fire anything by
                    // itself.
                    GhostButton("Fire now", onClick = { firing = trigger }, size = AiButtonSize.Compact)
                    // The switch shows trigger.enabled from service state and keeps no local copy.
                    // It therefore changes only once the service publishes the updated trigger.
                    Switch(trigger.enabled, { on -> run { service.setTriggerEnabled(trigger.id, on) } })
                }
            }
        }
    }
    // Confirming fires by trigger id, and the dialog is cleared before the request runs.
    firing?.let { trigger ->
        AlertDialog(
            onDismissRequest = { firing = null },
            title = { FireTriggerTitle() },
            text = { FireTriggerWarning() },
            confirmButton = {
                DangerButton("Fire", onClick = {
                    firing = null
                    run { service.fireTrigger(trigger.id) }
                })
            },
            dismissButton = { GhostButton("Cancel", onClick = { firing = null }) },
        )
    }
}

/**
 * Declared on ColumnScope, so it can only be called inside a Column's content lambda.
 */
@Composable
private fun ColumnScope.ActivationGrantsPanel() {
    // A fixed list of granted and withheld abilities. It is not read from the policy or the
    // service state.
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        SectionLabel("What activation grants")
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
            // Granted abilities use the Success status.
            StatusPill("read your store", AiStatus.Success)
            StatusPill("work the order queue", AiStatus.Success)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
            // Withheld actions use the Neutral status so they stand apart from the granted Success
            // pills above.
            StatusPill("no refunds", AiStatus.Neutral)
            StatusPill("no price changes", AiStatus.Neutral)
            StatusPill("no coupons", AiStatus.Neutral)
        }
        // The caption names the Policy tab as the only place these money actions are enabled.
        Text(
            "Money actions stay off until you turn them on in the Policy tab.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textTertiary,
        )
    }
}

/**
 * Title for the revert confirmation dialog in the activity tab.
 */
@Composable
private fun RevertActionTitle() { Text("Revert this action?", style = AiTheme.type.title) }

/**
 * Label for the percent field in the policy form.
 */
@Composable
private fun MaxPriceChangeLabel() { Text("Max price change (%)") }

@Composable
private fun MaxPriceChangeHelp() {
    // Helper text under the percent field, stating that the limit applies to price moves in both
    // directions.
    Text("The largest price move the agent may make, up or down, as a percent.", style = AiTheme.type.caption)
}

/**
 * No style is passed, so the symbol inherits the surrounding text style.
 */
@Composable
private fun RupeeSymbol() { Text("₹") }

/**
 * Title for the trigger-fire confirmation dialog.
 */
@Composable
private fun FireTriggerTitle() { Text("Fire this trigger now?", style = AiTheme.type.title) }

@Composable
private fun FireTriggerWarning() {
    // Warning body for that dialog, stating that a manual fire has the same effects as the real
    // event.
    Text(
        "This runs the agent for real — it can queue approvals and write activity-ledger rows, just as if this event actually happened. Use it only to test your setup.",
        style = AiTheme.type.body,
        color = AiTheme.colors.textSecondary,
    )
}
