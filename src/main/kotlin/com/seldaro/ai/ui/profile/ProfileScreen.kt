/*
 * Renders the account profile as a scrolling list of cards, driven by three flows held in
 * ProfileScreenState: the auth state, the active workspace and the full workspace list. The auth
 * state picks the branch. A guest gets the identity header plus a sign-in promotion. Any other
 * state gets the header plus the trial, workspace and account cards. rememberProfileScreenState
 * wires those flows once per composition, from the shared AuthHandler and the injected
 * BusinessRepository. ISO instant strings from the user record pass through formatMemberSince,
 * which shows them as a short month and year in UTC and falls back to a dash.
 */
package com.seldaro.ai.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Workspaces
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.seldaro.ai.auth.TrialStatus
import com.seldaro.ai.auth.computeTrialStatus
import com.seldaro.ai.ui.branding.SeldaroLogoMark
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.core.state.AuthState
import com.seldaro.business.feature.business.repository.BusinessRepository
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.network.rest.SeldaroClientConfig

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.koin.compose.koinInject

/**
 * Profile screen: identity header, then for signed-in users the trial status (shown once the
 * trial has started), the current workspace and the account stats card. Guests get a promotion
 * card that calls [onSignInPressed] instead.
 *
 * By default the auth state comes from `AuthHandler.shared().authState`, the workspaces from
 * [BusinessRepository] and the app id from [SeldaroClientConfig].
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onSignInPressed: () -> Unit = {},
    onUpgradePressed: () -> Unit = {},
    state: ProfileScreenState = rememberProfileScreenState(),
) {
    val snackbarHost = remember { SnackbarHostState() }
    // Each collectAsState subscribes to its flow for as long as this screen is composed, so any
    // new emission recomposes the list.
    val authState by state.authState.collectAsState()
    val activeBusiness by state.myBusiness.collectAsState()
    val allBusinesses by state.allMyBusiness.collectAsState()

    // Only the Authenticated state carries a user. For every other state user is null, so the
    // header uses placeholder text and the account card shows dashes.
    val authenticated = authState as? AuthState.Authenticated
    val user = authenticated?.user
    // isGuest is tested on its own rather than derived from user. A state that is neither
    // Authenticated nor Guest therefore takes the signed-in branch with a null user.
    val isGuest = authState is AuthState.Guest

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profile") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("‹", style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { padding: PaddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = AiSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
        ) {
            // The fixed item keys let LazyColumn match items across recompositions, so remembered
            // values such as the trial status stay attached to their own card when the guest and
            // signed-in items swap.
            item("header") {
                IdentityHeaderCard(
                    user = user,
                    guestId = (authState as? AuthState.Guest)?.guestId,
                    isGuest = isGuest,
                )
            }

            if (isGuest) {
                item("guest_promote") {
                    GuestPromoteCard(onSignInPressed = onSignInPressed)
                }
            } else {
                item("trial") {
                    // Keyed only on createdAt, the status is computed with the clock reading taken
                    // at first composition. It is not recomputed as time passes while the item
                    // stays composed, so daysLeft can run behind until the key changes or the item
                    // leaves composition.
                    val trial = remember(user?.createdAt) {
                        computeTrialStatus(
                            user?.createdAt,
                            Clock.System.now(),
                        )
                    }
                    // When the trial has not started, the item is still in the list but draws
                    // nothing.
                    if (trial.started) {
                        TrialCard(trial = trial, onUpgradePressed = onUpgradePressed)
                    }
                }
                item("workspace") {
                    // With no active business, a default-constructed Business is passed. The
                    // card's blank-name and blank-type fallbacks then decide what appears.
                    CurrentWorkspaceCard(
                        business = activeBusiness ?: Business(),
                        workspaceCount = allBusinesses.size,
                    )
                }
                item("stats") {
                    StatsCard(
                        memberSinceIso = user?.createdAt,
                        roleType = user?.roleType,
                        appId = SeldaroClientConfig.appId,
                    )
                }
            }
        }
    }
}

@Composable
private fun rememberProfileScreenState(): ProfileScreenState {
    // koinInject resolves the repository on each composition. The remember below has no keys, so
    // the state keeps the flows from the first repository for the life of this composition.
    val businessRepository = koinInject<BusinessRepository>()
    return remember {
        ProfileScreenState(
            authState = AuthHandler.shared().authState,
            myBusiness = businessRepository.myBusiness,
            allMyBusiness = businessRepository.allMyBusiness,
        )
    }
}

@Composable
private fun IdentityHeaderCard(
    user: SeldaroUser?,
    guestId: String?,
    isGuest: Boolean,
) {
    // Zero content padding leaves the inner Column free to paint its gradient up to the card's
    // edges.
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(0.dp),
    ) {
        // background comes before padding in the modifier chain. That order makes the wash cover
        // the whole card while the 20 dp padding only insets the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(AiGradients.brandWash(alpha = 0.06f))
                .padding(20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SeldaroLogoMark(size = 36.dp)
                Spacer(Modifier.size(AiSpacing.md))
                Column(modifier = Modifier.weight(1f)) {
                    // A null or blank name falls back to "Guest user" for guests and to "Seldaro
                    // AI" otherwise.
                    Text(
                        text = user?.name?.takeIf(String::isNotBlank)
                            ?: (if (isGuest) "Guest user" else "Seldaro AI"),
                        style = AiTheme.type.title,
                        color = AiTheme.colors.textPrimary,
                    )
                    if (isGuest) {
                        Spacer(Modifier.height(AiSpacing.xs))
                        GuestPill()
                    }
                }
            }
            Spacer(Modifier.height(AiSpacing.lg))
            // The email row has no spacer of its own, unlike the phone and guest ID rows. It sits
            // directly under the large spacer above.
            user?.email?.takeIf(String::isNotBlank)?.let {
                ContactRow(icon = Icons.Default.Email, label = it)
            }
            // Missing parts become empty strings and trim removes the leftover gap. A dial code of
            // "+1" with no mobile shows "+1" alone. With both missing, the single space trims to
            // "" and the row is hidden. With no user at all, phone is null.
            val phone = user?.let { "${it.dialCode ?: ""} ${it.mobile ?: ""}".trim() }
            if (!phone.isNullOrBlank()) {
                Spacer(Modifier.height(AiSpacing.sm))
                ContactRow(icon = Icons.Default.Phone, label = phone)
            }
            // guestId is non-null only in the Guest state, so signed-in users never see this row.
            guestId?.takeIf(String::isNotBlank)?.let {
                Spacer(Modifier.height(AiSpacing.sm))
                ContactRow(icon = Icons.Default.Badge, label = "Guest ID · $it")
            }
        }
    }
}

@Composable
private fun GuestPill() {
    StatusPill(label = "Guest", status = AiStatus.Neutral)
}

@Composable
private fun ContactRow(icon: ImageVector, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = AiTheme.colors.textSecondary,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.size(10.dp))
        Text(text = label, style = AiTheme.type.body, color = AiTheme.colors.textPrimary)
    }
}

@Composable
private fun GuestPromoteCard(
    onSignInPressed: () -> Unit,
) {
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(20.dp),
    ) {
        Text("Continue as Guest", style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Your data lives only on this device. Sign in to sync your workspaces and " +
                "settings across machines.",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
        Spacer(Modifier.height(14.dp))
        PrimaryButton(
            text = "Sign in to sync",
            onClick = onSignInPressed,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Pro trial status card. Guests never reach it. */
@Composable
private fun TrialCard(trial: TrialStatus, onUpgradePressed: () -> Unit) {
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionTitle("Free trial")
            // The weighted spacer takes all the free width and pushes the status pill to the end
            // of the row.
            Spacer(Modifier.weight(1f))
            StatusPill(
                label = if (trial.isActive) "Active" else "Ended",
                status = if (trial.isActive) AiStatus.Success else AiStatus.Warning,
            )
        }
        Spacer(Modifier.height(10.dp))
        // Only "1" gets the singular form. Any other count, including 0, reads "N days left".
        if (trial.isActive) {
            val days = trial.daysLeft
            Text(
                text = if (days == 1) "1 day left" else "$days days left",
                style = AiTheme.type.title,
                color = AiTheme.colors.textPrimary,
            )
            Spacer(Modifier.height(2.dp))
            // The end instant goes through formatMemberSince, so only its month and year are
            // shown. An unparsable or blank value shows a dash.
            Text(
                text = "Full Pro access — AI Mesh priority and more — until " +
                    "${formatMemberSince(trial.endsAtIso)}.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
        } else {
            Text(
                text = "Your 30-day free trial has ended",
                style = AiTheme.type.heading,
                color = AiTheme.colors.textPrimary,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "Upgrade to Pro for AI Mesh priority, or keep using local models and your " +
                    "own provider key for free.",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
            Spacer(Modifier.height(14.dp))
            // The upgrade button appears only once the trial has ended. An active trial shows no
            // button.
            PrimaryButton(
                text = "Upgrade",
                onClick = onUpgradePressed,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Shows the active workspace and the total number of workspaces. */
@Composable
private fun CurrentWorkspaceCard(
    business: Business,
    workspaceCount: Int,
) {
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(20.dp),
    ) {
        SectionTitle("Current workspace")
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.Workspaces,
                contentDescription = null,
                tint = AiTheme.colors.accent,
                modifier = Modifier.size(24.dp),
            )
            Spacer(Modifier.size(AiSpacing.md))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = business.name.ifBlank { "Untitled workspace" },
                    style = AiTheme.type.heading,
                    color = AiTheme.colors.textPrimary,
                )
                // The type line and its spacer are skipped entirely when the id is blank, so the
                // name sits alone beside the icon.
                if (business.businessTypeId.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = "Type · ${business.businessTypeId}",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                }
            }
        }
        Spacer(Modifier.height(AiSpacing.md))
        // Only a count of exactly 1 gets the singular. An empty list reads "0 workspaces".
        Text(
            text = when (workspaceCount) {
                1 -> "1 workspace"
                else -> "$workspaceCount workspaces"
            },
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
    }
}

@Composable
private fun StatsCard(
    memberSinceIso: String?,
    roleType: String?,
    appId: String,
) {
    PanelCard(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(20.dp),
    ) {
        SectionTitle("Account")
        Spacer(Modifier.height(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            // The creation instant is shown as month and year, or as a dash when it is null, blank
            // or unparsable.
            StatRow("Member since", formatMemberSince(memberSinceIso))
            // A null or blank role shows an em dash rather than an empty value.
            StatRow("Role", roleType?.takeIf(String::isNotBlank) ?: "—")
            // A blank app id also shows the dash, which keeps all three rows the same shape.
            StatRow("App ID", appId.ifBlank { "—" })
        }
    }
}

@Composable
private fun SectionTitle(label: String) {
    // SectionTitle and StatRow forward straight to the shared components, so each card's headings
    // and rows share one style.
    SectionLabel(text = label)
}

@Composable
private fun StatRow(label: String, value: String) {
    KeyValueRow(key = label, value = value)
}

private fun formatMemberSince(memberSinceIso: String?): String {
    // Null or blank input returns the dash before any parsing is attempted.
    if (memberSinceIso.isNullOrBlank()) return "—"
    // runCatching turns a parse failure into the dash instead of an exception during composition.
    // A string without a time and offset is rejected by Instant.parse and lands here.
    return runCatching {
        val instant = Instant.parse(memberSinceIso)
        // The date is taken in UTC, not in the device zone. An instant close to midnight at the
        // end of a month can show a different month than the user's local calendar would.
        val date = instant.toLocalDateTime(TimeZone.UTC).date
        // monthNumber is always 1 to 12, so the else branch only satisfies the exhaustive when.
        // The result is, for example, "Mar" followed by the year.
        val month = when (date.monthNumber) {
            1 -> "Jan"; 2 -> "Feb"; 3 -> "Mar"; 4 -> "Apr"
            5 -> "May"; 6 -> "Jun"; 7 -> "Jul"; 8 -> "Aug"
            9 -> "Sep"; 10 -> "Oct"; 11 -> "Nov"; 12 -> "Dec"
            else -> "—"
        }
        "$month ${date.year}"
    }.getOrDefault("—")
}
