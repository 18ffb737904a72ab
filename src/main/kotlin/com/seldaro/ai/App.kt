/*
 * Shared pieces used by the app root and the main shell. Composition locals carry guest mode with
 * its setter, the authenticated flag and a trigger that re-opens workspace setup; the root
 * provides them and screens read them. performSignOut clears the session for every sign-out
 * button. Three wrappers decide what appears before or around the app: a splash that waits on an
 * optional ready flow, a version gate driven by a remote policy, and a corner version badge.
 */
@file:Suppress("FunctionName")

package com.seldaro.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.ui.branding.SeldaroLogoMark
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.ui.workspace.WorkspaceUiConfig
import com.seldaro.auth.core.handler.AuthHandler
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

/** Guest mode and its setter, provided by the app root. */
val localGuestState = compositionLocalOf<Pair<Boolean, (Boolean) -> Unit>> { false to {} }

/** Whether a user is signed in (guests are not). */
val LocalIsAuthenticated = compositionLocalOf { false }

/** Re-opens the workspace setup flow on demand. */
val localForceWorkspaceSetup = compositionLocalOf<() -> Unit> { {} }

/** Copy for the workspace setup shown by the app's workspace gate. */
internal val aiWorkspaceConfig = WorkspaceUiConfig(tagline = "Code intelligence for the AI era")

/** Keys the sign-in writes into [CredentialStorage]; sign-out removes them. */
internal val SESSION_CREDENTIAL_KEYS = listOf("access_token", "refresh_token", "user_id", "user_json")

/** Ends the session: the SDK session, the stored tokens, and guest mode. */
internal fun performSignOut(credentialStorage: CredentialStorage, setGuest: (Boolean) -> Unit) {
    // Each step is wrapped on its own, so a failing SDK logout or a failed key deletion does not
    // stop the steps after it. Clearing guest mode last means that, with no authenticated state,
    // the entry gate falls back to sign-in.
    runCatching { AuthHandler.shared().logout() }
        .onFailure { Logger.w("SignOut", "SDK logout failed: ${it.message}", it) }
    SESSION_CREDENTIAL_KEYS.forEach { key -> runCatching { credentialStorage.delete(key) } }
    setGuest(false)
}

/** Shows [label] over the brand mark until [ready] turns true (at once when there is none), then [content]. */
@Composable
internal fun LaunchSplash(
    label: String,
    ready: StateFlow<Boolean>? = null,
    content: @Composable () -> Unit,
) {
    // A null flow counts as ready, and collectAsState runs only when a flow is given. Example:
    // ready = null makes isReady true, and content shows with no splash layout.
    val isReady = ready?.collectAsState()?.value ?: true
    if (isReady) {
        content()
        return
    }
    Box(Modifier.fillMaxSize().background(AiTheme.colors.canvas), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            SeldaroLogoMark(size = 56.dp)
            LoadingState(label = label)
        }
    }
}

/**
 * Checks this build against the remote app policy: below the minimum version the app is blocked
 * with an update notice; below the recommended one a dismissible banner shows above [content].
 */
@Composable
internal fun VersionGateHost(content: @Composable () -> Unit) {
    val service = remember {
        // Falls back to a fresh HttpClient when Koin is not started or has no client registered.
        // remember keeps this to a single service for the composition.
        RemoteAppPolicyService(KoinPlatform.getKoinOrNull()?.getOrNull<HttpClient>() ?: HttpClient())
    }
    // Runs once per service instance. Failures are swallowed, so effective keeps whatever policy
    // it already holds.
    LaunchedEffect(service) { runCatching { service.refresh() } }
    val policy by service.effective.collectAsState()
    // Recomputed on every policy emission. Only UpdateRequired blocks the content; every other
    // result takes the else branch.
    val result = VersionGate.check(SeldaroAiIdentity.VERSION_NAME, policy.minVersion, policy.recommendedVersion)
    var bannerDismissed by remember { mutableStateOf(false) }
    when (result) {
        GateResult.UpdateRequired -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(Modifier.width(420.dp), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                Text("Update required", style = AiTheme.type.display, color = AiTheme.colors.textPrimary)
                Text(
                    "This version (${SeldaroAiIdentity.VERSION_NAME}) is no longer supported. " +
                        "Install version ${policy.minVersion} or later to continue.",
                    style = AiTheme.type.body,
                    color = AiTheme.colors.textSecondary,
                )
                policy.notice?.let { Text(it, style = AiTheme.type.caption, color = AiTheme.colors.textTertiary) }
            }
        }
        else -> Column(Modifier.fillMaxSize()) {
            // A policy notice takes precedence over the generated text. With no notice, text is
            // built only for UpdateRecommended. Example: notice null and UpdateRecommended with
            // recommended version 2.1 gives "A newer version (2.1) is available."; any other
            // result shows no banner.
            val notice = policy.notice ?: if (result == GateResult.UpdateRecommended) {
                "A newer version (${policy.recommendedVersion}) is available."
            } else {
                null
            }
            // Dismissal lives in remembered state only and is not persisted, so the banner can
            // appear again when this host is composed afresh.
            if (notice != null && !bannerDismissed) {
                ErrorBanner(
                    notice,
                    modifier = Modifier.padding(AiSpacing.sm),
                    onDismiss = { bannerDismissed = true },
                    status = AiStatus.Info,
                )
            }
            // weight(1f) gives the content the height left below the optional banner.
            Box(Modifier.weight(1f).fillMaxWidth()) { content() }
        }
    }
}

/** Shows [content] with the app version in the bottom-right corner. */
@Composable
internal fun WithVersionBadge(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(AiTheme.colors.canvas)) {
        content()
        // Declared after content, so the badge draws on top of it at the bottom-end corner.
        Row(Modifier.align(Alignment.BottomEnd).padding(end = AiSpacing.sm, bottom = 2.dp)) {
            Text(
                "v${SeldaroAiIdentity.VERSION_NAME}",
                style = AiTheme.type.caption,
                color = AiTheme.colors.textTertiary,
            )
        }
    }
}
