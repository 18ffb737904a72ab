package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.policy.AuditLogAccess
import com.seldaro.ai.policy.AuditLogEntry
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.policy.auditActions
import com.seldaro.ai.policy.auditActors
import com.seldaro.ai.policy.auditLogAccess
import com.seldaro.ai.policy.auditPage
import com.seldaro.ai.policy.auditPageCount
import com.seldaro.ai.policy.filterAuditLog
import com.seldaro.ai.policy.prettifyAuditAction
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import org.koin.compose.koinInject

/**
 * Paginated audit log section.
 *
 * Renders nothing until the org policy has been fetched successfully. Access is
 * derived from the entitlements and the subscription tier:
 *   - access granted -> fetch, full audit UI (prettified actions, filters, paging).
 *   - access denied -> upgrade notice, no fetch.
 * Load failures are shown inline with a retry.
 */
@Composable
fun AuditLogSection(modifier: Modifier = Modifier) {
    // The policy manager and subscription repository come from Koin, and their flows are collected
    // as Compose state, so any change to fetch status, entitlements or subscription recomposes the
    // section.
    val policy = koinInject<OrgPolicyManager>()
    val subscription = koinInject<SubscriptionRepository>()
    val initialized by policy.hasFetchedSuccessfully.collectAsState()
    val summary by policy.entitlements.collectAsState()
    val currentSubscription by subscription.subscription.collectAsState()

    // While not initialized, stay silent (don't flash an upgrade notice pre-load).
    if (!initialized) return

    // This is recomputed on every recomposition from the entitlement summary and the current tier,
    // so a plan change while the screen is open flips between the upgrade notice and the fetch
    // path without leaving the screen.
    val access = auditLogAccess(summary, currentSubscription.tier)
    var events by remember { mutableStateOf<List<AuditLogEntry>>(emptyList()) }
    // Loading starts true so the first frame for an entitled user shows the spinner rather than
    // the empty-state text before the fetch begins.
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Incremented only by the error banner's retry; being a key of the LaunchedEffect below, each
    // bump cancels and restarts the fetch.
    var retryKey by remember { mutableStateOf(0) }
    var actorFilter by remember { mutableStateOf<String?>(null) }
    var actionFilter by remember { mutableStateOf<String?>(null) }
    // Zero-based page index into the filtered list. It is reset to 0 whenever either filter
    // changes, so a narrower filter does not start on a page beyond its end.
    var page by remember { mutableStateOf(0) }

    // The effect reruns when access changes, so moving from Denied to an allowed level triggers
    // the first fetch, and moving to Denied stops the spinner.
    LaunchedEffect(initialized, access, retryKey) {
        // Denied users never hit the audit endpoint; loading is cleared so the when-block below
        // can fall through to the upgrade notice.
        if (access == AuditLogAccess.Denied) {
            loading = false
            return@LaunchedEffect
        }
        // Loading is set again and any previous error is cleared before each attempt, so a retry
        // shows the spinner instead of the old banner.
        loading = true
        loadError = null
        // fetchAuditLog returns a Result. Success replaces the whole event list; failure keeps the
        // previous events and records a message, although the banner below shows its own fixed
        // text.
        policy.fetchAuditLog()
            .onSuccess { events = it; loading = false }
            .onFailure { loadError = it.message ?: "Failed to load audit log"; loading = false }
    }

    // Actor and action option lists are derived only from the full event list, so picking one
    // filter does not shrink the other picker's choices.
    val actors = remember(events) { auditActors(events) }
    val actions = remember(events) { auditActions(events) }
    // Memoised on the events and both filters, so paging alone does not re-run the filter over the
    // whole list.
    val filtered = remember(events, actorFilter, actionFilter) {
        filterAuditLog(events, actorFilter, actionFilter)
    }
    val pageCount = auditPageCount(filtered.size)
    // The stored page is clamped to 0..pageCount-1 for display without writing back; for example,
    // a stored page 4 with pageCount 3 renders page 2, and Next/Previous then step from that
    // clamped value.
    val safePage = page.coerceIn(0, pageCount - 1)
    val visible = auditPage(filtered, safePage)

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(AiSpacing.xl)) {
        SectionLabel("Audit Log")
        PanelCard(
            modifier = Modifier.fillMaxWidth(),
            title = "Recent activity",
            titleTrailing = {
                if (access != AuditLogAccess.Denied && events.isNotEmpty()) {
                    // The pill counts filtered events, not all fetched ones, so it drops as
                    // filters narrow the list; it is hidden while denied or when nothing was
                    // fetched.
                    StatusPill(label = filtered.size.toString(), status = AiStatus.Neutral)
                }
            },
            content = {
                when {
                    // Branch order matters: denial wins over any load state, then loading, then
                    // error, then the empty list, so a stale error never shows while a retry is in
                    // flight.
                    access == AuditLogAccess.Denied ->
                        AuditLogUpgradeNotice(planName = summary?.planName.orEmpty())
                    loading -> LoadingState(label = "Loading audit log…")
                    // The banner's message is fixed; retry only bumps retryKey, restarting the
                    // effect above.
                    loadError != null -> ErrorBanner(
                        message = "Couldn't load the audit log.",
                        onRetry = { retryKey++ },
                    )
                    // This branch means the fetch itself returned nothing, unlike the "no match"
                    // text further down, which means filters excluded every event.
                    events.isEmpty() -> Text(
                        "No audit events in the last 90 days.",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                    else -> Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                        // Each filter callback also resets the page to 0.
                        AuditFilterRow(
                            actors = actors,
                            actions = actions,
                            selectedActor = actorFilter,
                            selectedAction = actionFilter,
                            onActorChange = { actorFilter = it; page = 0 },
                            onActionChange = { actionFilter = it; page = 0 },
                        )
                        // An empty page here only happens when the filters exclude every fetched
                        // event.
                        if (visible.isEmpty()) {
                            Text(
                                "No events match this filter.",
                                style = AiTheme.type.caption,
                                color = AiTheme.colors.textSecondary,
                            )
                        } else {
                            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                                // A divider is drawn before every row except the first, so n rows
                                // get n-1 dividers.
                                visible.forEachIndexed { i, event ->
                                    if (i > 0) HorizontalDivider(color = AiTheme.colors.borderSubtle)
                                    AuditRow(event)
                                }
                            }
                        }
                        // The pager receives the clamped page, so its Previous/Next step from what
                        // is on screen.
                        AuditPager(
                            page = safePage,
                            pageCount = pageCount,
                            total = filtered.size,
                            onPageChange = { page = it },
                        )
                    }
                }
            },
        )
    }
}

/**
 * Shows a generic sentence when the plan name is blank, which happens when the entitlement summary
 * is null or has no name.
 */
@Composable
private fun AuditLogUpgradeNotice(planName: String) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        Text(
            "The audit log is part of the Team plan.",
            style = AiTheme.type.bodyStrong,
            color = AiTheme.colors.textPrimary,
        )
        Text(
            if (planName.isBlank()) "Your workspace's current plan doesn't include it."
            else "Your workspace is on $planName, which doesn't include it.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
    }
}

/**
 * Lays out the actor picker, the action picker and an optional clear button, wrapping onto extra
 * lines when the width runs out.
 */
@Composable
private fun AuditFilterRow(
    actors: List<String>,
    actions: List<String>,
    selectedActor: String?,
    selectedAction: String?,
    onActorChange: (String?) -> Unit,
    onActionChange: (String?) -> Unit,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        AuditFilterPicker(
            allLabel = "All actors",
            options = actors,
            selected = selectedActor,
            optionLabel = { it },
            onSelect = onActorChange,
        )
        // Action options stay as raw identifiers for filtering; only their labels are prettified,
        // so the selected value passed back still matches entries exactly.
        AuditFilterPicker(
            allLabel = "All actions",
            options = actions,
            selected = selectedAction,
            optionLabel = { prettifyAuditAction(it) },
            onSelect = onActionChange,
        )
        // The clear button appears only while at least one filter is set. It calls both callbacks,
        // and each of them resets the page.
        if (selectedActor != null || selectedAction != null) {
            GhostButton(
                text = "Clear filters",
                onClick = {
                    onActorChange(null)
                    onActionChange(null)
                },
                size = AiButtonSize.Compact,
            )
        }
    }
}

/**
 * A dropdown whose button shows either the "all" label (selection null) or the selected option's
 * label; the open/closed flag is local to each picker.
 */
@Composable
private fun AuditFilterPicker(
    allLabel: String,
    options: List<String>,
    selected: String?,
    optionLabel: (String) -> String,
    onSelect: (String?) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { expanded = true }) {
            Text(
                text = if (selected == null) allLabel else optionLabel(selected),
                modifier = Modifier.widthIn(max = 200.dp),
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                imageVector = Icons.Default.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = AiTheme.colors.textTertiary,
            )
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The first menu entry maps to null, meaning no filter, and is always present even
            // when the options list is empty.
            DropdownMenuItem(
                text = { Text(allLabel) },
                onClick = {
                    onSelect(null)
                    expanded = false
                },
            )
            options.forEach { option ->
                DropdownMenuItem(
                    text = {
                        Text(
                            optionLabel(option),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    onClick = {
                        onSelect(option)
                        expanded = false
                    },
                )
            }
        }
    }
}

/**
 * Renders nothing for one page or fewer. Otherwise Previous is disabled on the first page and Next
 * on the last, so onPageChange only receives indices within 0..pageCount-1.
 */
@Composable
private fun AuditPager(
    page: Int,
    pageCount: Int,
    total: Int,
    onPageChange: (Int) -> Unit,
) {
    if (pageCount <= 1) return
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GhostButton(
            text = "Previous",
            onClick = { onPageChange(page - 1) },
            enabled = page > 0,
            size = AiButtonSize.Compact,
        )
        GhostButton(
            text = "Next",
            onClick = { onPageChange(page + 1) },
            enabled = page < pageCount - 1,
            size = AiButtonSize.Compact,
        )
        // The label is one-based: page index 0 with pageCount 3 and 25 events reads "Page 1 of 3 ·
        // 25 events".
        Text(
            "Page ${page + 1} of $pageCount · $total events",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textTertiary,
            maxLines = 1,
        )
    }
}

@Composable
private fun AuditRow(event: AuditLogEntry) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 360.dp),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            Text(
                prettifyAuditAction(event.action),
                style = AiTheme.type.bodyStrong,
                color = AiTheme.colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Prefers the entity's name and falls back to its type; if both are blank the subtitle
            // is only the actor, with no separator.
            val target = event.entityName.ifBlank { event.entityType }
            val subtitle = buildString {
                append(event.actor)
                if (target.isNotBlank()) append(" • ").append(target)
            }
            Text(
                subtitle,
                style = AiTheme.type.caption,
                color = AiTheme.colors.textTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A blank timestamp shows no date column; otherwise the first ten characters are shown,
        // which for an ISO-8601 timestamp is the date part.
        if (event.createdAt.isNotBlank()) {
            Text(
                event.createdAt.take(10),
                style = AiTheme.type.caption,
                color = AiTheme.colors.textTertiary,
                maxLines = 1,
            )
        }
    }
}
