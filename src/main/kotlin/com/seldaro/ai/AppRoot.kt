/*
 * Builds the root composable: it injects the services, runs start-up work once, and picks sign-in,
 * workspace setup or the main shell through entryGate. Repository, policy and auth flows are
 * collected into values that the gates read. Composition locals pass guest mode, auth state and a
 * workspace-setup trigger down to screens in the shell. A ready flow, set only after the start-up
 * steps finish, holds the main app behind a splash, and upgradeGate decides whether an upgrade
 * screen comes before the shell. The version gate wraps all of this, and versionBadgeContent adds
 * the badge around the whole.
 */
@file:Suppress("FunctionName", "ktlint:standard:function-naming")

package com.seldaro.ai

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.seldaro.ai.agent.loadUserAgentsSafely
import com.seldaro.ai.auth.Subscription
import com.seldaro.ai.auth.SubscriptionTier
import com.seldaro.ai.auth.TrialStatus
import com.seldaro.ai.auth.computeTrialStatus
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.policy.EntitlementSummary
import com.seldaro.ai.policy.reconcileTokenQuota
import com.seldaro.ai.ui.auth.AiProfileGate
import com.seldaro.ai.ui.auth.AuthUiConfig
import com.seldaro.ai.ui.screens.UpgradeRequiredScreen
import com.seldaro.ai.ui.workspace.WorkspaceSetupScreen

import java.util.concurrent.CancellationException

import kotlin.time.Clock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.koin.compose.koinInject
import org.koin.mp.KoinPlatform

internal object AppRoot {
    internal val appContent: @Composable () -> Unit = content@{
        val credentialStorage = koinInject<com.seldaro.ai.platform.CredentialStorage>()
        val businessRepository = koinInject<com.seldaro.business.feature.business.repository.BusinessRepository>()
        // Created directly rather than injected, and remembered without keys, so one instance
        // serves this composition and the sign-in effect below reuses it.
        val businessVm =
            remember {
                com.seldaro.business.feature.business
                    .viewModel
                    .BusinessViewModel()
            }
        val telemetry = koinInject<com.seldaro.ai.telemetry.Telemetry>()
        val subscriptionRepository = koinInject<com.seldaro.ai.auth.SubscriptionRepository>()
        // A blank id from this flow sends a signed-in user who is not a guest to workspace setup.
        val activeBusiness by businessRepository.myBusiness.collectAsState()
        val subscription by subscriptionRepository.subscription.collectAsState()
        val orgPolicyManager = koinInject<com.seldaro.ai.policy.OrgPolicyManager>()
        val planEntitlements by orgPolicyManager.entitlements.collectAsState()
        val entitlementsFetched by orgPolicyManager.hasFetchedSuccessfully.collectAsState()
        val killSwitches = koinInject<com.seldaro.ai.auth.RemoteKillSwitches>()
        // Passed into upgradeGate, where turning it off disables only the quota check, not the
        // trial check.
        val subscriptionGateEnabled by killSwitches.subscriptionGateEnabled.collectAsState()
        // Remembered so the same flow survives recomposition. The effect below writes to this
        // flow, and the splash reads from it.
        val appShellReady = remember { MutableStateFlow(false) }
        // Keyed on Unit, so the start-up work runs once per composition of appContent. Each step
        // finishes before the next begins, so the refreshes run in order.
        LaunchedEffect(Unit) {
            runCatching { telemetry.track("app_launch") }
            runCatching { subscriptionRepository.refresh() }
            runCatching { killSwitches.refresh() }

            // Boot workspace knowledge sync.
            runCatching { KoinPlatform.getKoin().get<com.seldaro.ai.knowledge.KnowledgeSyncService>().start() }
            // Recover file edits left pending by an interrupted apply.
            runCatching { KoinPlatform.getKoin().get<com.seldaro.ai.agent.PendingEditsCheckpoint>().start() }

            // The user's agents and packs (~/.seldaro/agents, ~/.seldaro/packs, where marketplace
            // installs land), so the registries list them and reload them after an install.
            runCatching {
                // The agents and the packs share one runCatching, so an exception while loading
                // agents also skips the packs. Packs load only when a home directory is known.
                val fileSystem = KoinPlatform.getKoin().get<com.seldaro.ai.platform.FileSystem>()
                loadUserAgentsSafely(KoinPlatform.getKoin().get(), fileSystem)
                com.seldaro.ai.platform.userHomeDirectory()?.let {
                    KoinPlatform.getKoin().get<com.seldaro.ai.packs.PackRegistry>().loadUserPacks("$it/.seldaro/packs", fileSystem)
                }
            }
            // Pack activation bus — syncs the pack state from persisted settings.
            runCatching {
                KoinPlatform.getKoin()
                    .get<com.seldaro.ai.packs.PackActivation>()
                    .syncFromSettings()
            }
            // Mark the app shell ready off the main thread.
            launch(Dispatchers.Default) {
                // Runs only after every step above has returned, so the splash waits for them.
                // Each step sits in its own runCatching, so one failing step does not stop the
                // ones after it or block the ready flag.
                appShellReady.value = true
            }
        }
        // Gate:
        // !isAuthenticated && !isGuest  -> unified auth flow
        // no workspace (or setup forced) -> workspace setup
        // otherwise                      -> main app
        var isGuest by remember { mutableStateOf(false) }
        // Remembered, not saved, so "continue free" lasts only as long as this composition.
        var upgradeDismissed by remember { mutableStateOf(false) }
        // Lets the user re-open the workspace creation flow on demand.
        var forceWorkspaceSetup by remember { mutableStateOf(false) }

        // Collected from the auth SDK's shared handler, which makes sign-in and sign-out anywhere
        // in the app recompose the gates here.
        val sdkAuthState by com.seldaro.auth.core.handler.AuthHandler
            .shared()
            .authState
            .collectAsState()
        // Only the Authenticated state counts as signed in. Every other auth state leads to the
        // auth gate unless the user is a guest.
        val isAuthenticated = sdkAuthState is com.seldaro.auth.core.state.AuthState.Authenticated

        // Trial status is derived locally from the signed-in user's createdAt.
        val trialStatus =
            remember(sdkAuthState) {
                // Keyed on the auth state, so the clock is read when that state changes, not on
                // every recomposition. A signed-out state passes a null createdAt.
                computeTrialStatus(
                    (sdkAuthState as? com.seldaro.auth.core.state.AuthState.Authenticated)
                        ?.user
                        ?.createdAt,
                    Clock.System.now(),
                )
            }

        // Once signed in, load the user's business; without one the
        // workspace gate is shown.
        LaunchedEffect(isAuthenticated) {
            // Keyed on isAuthenticated, so a sign-out cancels any load still in flight. A later
            // sign-in starts a fresh load.
            if (isAuthenticated) {
                try {
                    // Runs again on each change of isAuthenticated to true, so every new sign-in
                    // reloads the business.
                    businessVm.loadBusiness()
                } catch (ce: CancellationException) {
                    // Coroutine cancellation arrives as this exception. It is rethrown so a
                    // sign-out or leaving composition cancels the load instead of being logged as
                    // a failed load.
                    throw ce
                } catch (t: Throwable) {
                    Logger.w(
                        "WorkspaceGate",
                        "loadBusiness failed; showing the workspace gate: ${t::class.simpleName}",
                        t,
                    )
                }
            }
        }
        // All its arguments are constants, so it is built once and kept.
        val authConfig =
            remember {
                AuthUiConfig(
                    "com.seldaro.ai",
                    "https://ai.app.example/terms",
                    "https://ai.app.example/privacy",
                    "Code intelligence for the AI era",
                )
            }
        // Provide guest state, auth state and a handler that re-opens
        // workspace setup.
        CompositionLocalProvider(
            localGuestState provides (isGuest to { guest -> isGuest = guest }),
            LocalIsAuthenticated provides isAuthenticated,
            localForceWorkspaceSetup provides { forceWorkspaceSetup = true },
        ) {
            // The version gate wraps all three entry gates, so a required update blocks sign-in as
            // well as the app.
            VersionGateHost {
                // Order matters: auth comes first, then workspace, then the main app. Guests skip
                // the workspace gate, so a blank business id never blocks them.
                when (entryGate(isAuthenticated, isGuest, activeBusiness.id, forceWorkspaceSetup)) {
                    EntryGate.SignIn -> {
                        AuthGate(
                            credentialStorage = credentialStorage,
                            config = authConfig,
                            onAuthenticated = { /* state flows through AuthHandler */ },
                        )
                    }
                    // No business yet, or setup was requested: show workspace setup.
                    EntryGate.WorkspaceSetup -> {
                        // No ready flow is passed, so setup shows at once without waiting for the
                        // start-up work.
                        LaunchSplash(
                            label = "Setting up your workspace…",
                        ) {
                            // Completing setup only clears the forced flag. The gate leaves this
                            // branch once the business id is no longer blank.
                            WorkspaceSetupScreen(
                                apiConfig = aiWorkspaceConfig,
                                onComplete = { forceWorkspaceSetup = false },
                                onError = { msg ->
                                    Logger.e("WorkspaceGate", "WorkspaceSetupScreen reported error: $msg")
                                },
                                onDismiss =
                                    if (forceWorkspaceSetup) {
                                        { forceWorkspaceSetup = false }
                                    } else {
                                        // With no business there is nothing to return to, so
                                        // dismiss is offered only when setup was re-opened on
                                        // demand.
                                        null
                                    },
                                onSignOut = {
                                    performSignOut(credentialStorage) { isGuest = it }
                                    forceWorkspaceSetup = false
                                },
                            )
                        }
                    }
                    EntryGate.Main -> {
                        // Splash until the app shell is ready, then the main app.
                        LaunchSplash(
                            label = "Acme AI is loading…",
                            ready = appShellReady,
                        ) {
                            // Recomputed on each recomposition from the collected flows, so a
                            // refreshed subscription, a change in entitlements or a kill switch
                            // change takes effect without a restart.
                            val upgradeNeeded = upgradeGate(trialStatus, subscription, planEntitlements, entitlementsFetched, subscriptionGateEnabled)

                            // This branch is also reached in guest mode, yet loggedIn is passed as
                            // true in both cases.
                            AiProfileGate(clientId = "com.seldaro.ai", loggedIn = true, onLogout = { performSignOut(credentialStorage) { isGuest = it } }) {
                                // If the per-plan quota is exhausted OR the
                                // free trial has ended, show the upgrade
                                // screen unless it was dismissed. The kill
                                // switch disables the quota check.
                                if (upgradeNeeded && !upgradeDismissed) {
                                    // Continuing free hides this screen only while this state is
                                    // remembered. Logging out clears the flag so the next sign-in
                                    // is gated again.
                                    UpgradeRequiredScreen(
                                        onSubscriptionUpdated = { upgradeDismissed = true },
                                        onSignOut = {
                                            performSignOut(credentialStorage) { isGuest = it }
                                            upgradeDismissed = false
                                        },
                                    )
                                } else {
                                    // Reached only when no upgrade is due or the upgrade screen
                                    // was dismissed.
                                    AiMainContent()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps the whole gated app content in the version badge.
     */
    internal val versionBadgeContent: @Composable () -> Unit = {
        WithVersionBadge(
            content = AppRoot.appContent,
        )
    }
}

/** Which gate the app shows first: sign-in, workspace setup, or the main app. */
internal enum class EntryGate { SignIn, WorkspaceSetup, Main }

// Order matters: auth comes first, then workspace, then the main app. Guests skip the workspace
// gate, so a blank business id never blocks them.
internal fun entryGate(isAuthenticated: Boolean, isGuest: Boolean, businessId: String, forceWorkspaceSetup: Boolean): EntryGate =
    when {
        // Examples: authenticated, not a guest, id "" gives WorkspaceSetup; authenticated, id
        // "b1", not forced gives Main; guest and not authenticated, id "" gives Main; forced setup
        // with isGuest true also gives Main.
        !isAuthenticated && !isGuest -> EntryGate.SignIn
        // No business yet, or setup was requested: show workspace setup.
        !isGuest && (businessId.isBlank() || forceWorkspaceSetup) -> EntryGate.WorkspaceSetup
        else -> EntryGate.Main
    }

/** True when the upgrade screen is due: the free trial has ended, or the plan's token quota is used up. */
internal fun upgradeGate(
    trialStatus: TrialStatus,
    subscription: Subscription,
    planEntitlements: EntitlementSummary?,
    entitlementsFetched: Boolean,
    subscriptionGateEnabled: Boolean,
): Boolean {
    // Only the FREE tier is gated by the trial. Any paid tier passes even
    // after the trial has ended.
    val trialEndedOnFree = trialStatus.hasEnded && subscription.tier == SubscriptionTier.FREE

    // Per-plan token quota gate.
    val tokenQuota =
        reconcileTokenQuota(
            entitlements = planEntitlements,
            entitlementsFetched = entitlementsFetched,
            subscription = subscription,
        )

    // When the kill switch is off the quota never gates. The trial check
    // below still applies on its own.
    val overLimit = subscriptionGateEnabled && tokenQuota.isExhausted
    // Either condition alone gates. Example: trial ended on a paid tier with the quota exhausted
    // but the kill switch off gives overLimit false and trialEndedOnFree false, so false. Trial
    // ended on FREE gives true whatever the quota says.
    return overLimit || trialEndedOnFree
}
