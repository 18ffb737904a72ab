/*
 * Renders the full-screen plan picker shown after the trial ends: three plan cards side by side, a
 * status line and a row of footer actions. The repository's subscription flow decides which card
 * is marked current. `checkoutInProgress` holds the tier whose checkout coroutine is running and
 * disables every upgrade button until that coroutine reports back. The returned message is stored
 * in `statusMessage` and shown under the cards. The footer either calls `onSubscriptionUpdated`
 * directly, refreshes through `refreshSubscription` first, or signs out when a sign-out callback
 * is supplied.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.auth.SubscriptionTier
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * Plan picker shown once the free trial has ended — the user can still keep using the app with
 * their own API keys, so this is a choice (upgrade, use BYOK, or sign out) rather than a hard block.
 */
@Composable
fun UpgradeRequiredScreen(
    repository: SubscriptionRepository = koinInject(),
    uriHandler: UriHandler = LocalUriHandler.current,
    onSubscriptionUpdated: () -> Unit = {},
    onSignOut: (() -> Unit)? = null,
) {
    // Starts checkout for the card's tier and hands the outcome message to [onDone].
    suspend fun startCheckout(repository: SubscriptionRepository, plan: PlanCard, uriHandler: UriHandler, onDone: (String) -> Unit) =
        onDone(launchCheckout(repository, plan.tier, uriHandler))

    // Collected as Compose state, so a tier change from any source recomposes the cards and moves
    // the "Current" pill without extra wiring.
    val subscription by repository.subscription.collectAsState()
    // Scope tied to this composition; checkout and refresh coroutines launched here are cancelled
    // if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Null means no checkout is running. A non-null tier both labels that card "Opening checkout…"
    // and disables every card's button, so only one checkout can be started at a time.
    var checkoutInProgress by remember { mutableStateOf<SubscriptionTier?>(null) }
    // Last checkout outcome text; it stays on screen until another checkout finishes and replaces
    // it.
    var statusMessage by remember { mutableStateOf<String?>(null) }

    // Rebuilt on every recomposition; the order of this list is the left-to-right order of the
    // cards.
    val plans = listOf(
        PlanCard(
            tier = SubscriptionTier.FREE,
            priceLabel = "₹0 / month",
            tagline = "Local-first — bring your own keys",
            bullets = listOf(
                "Local engine + AI Mesh (standard)",
                "Bring-your-own API key (Claude, GPT, Gemini…)",
                "All MCP tools + full agent",
            ),
        ),
        PlanCard(
            tier = SubscriptionTier.PRO,
            priceLabel = "₹1,000 / month",
            tagline = "For individuals shipping daily",
            bullets = listOf(
                "Everything in Free",
                "AI Mesh priority routing + higher limits",
                "Priority support",
            ),
        ),
        PlanCard(
            tier = SubscriptionTier.TEAM,
            priceLabel = "₹1,000 / user / month",
            tagline = "Teams + workspace sharing",
            bullets = listOf(
                "Everything in Pro",
                "Team Knowledge sharing + sync",
                "Workspace billing + SSO + audit log",
            ),
        ),
    )

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = AiTheme.colors.canvas,
    ) {
        Column(
            modifier = Modifier
                .padding(AiSpacing.xxl)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Your free trial has ended",
                style = AiTheme.type.display,
                color = AiTheme.colors.textPrimary,
            )
            Spacer(Modifier.height(AiSpacing.sm))
            Text(
                text = "Keep using Seldaro AI for free — local models, the AI Mesh, and your own API keys (Settings → Providers) — or upgrade to Pro for AI Mesh priority and more.",
                style = AiTheme.type.body,
                color = AiTheme.colors.textSecondary,
            )
            Spacer(Modifier.height(AiSpacing.xxl))

            // Horizontal scroll keeps the three fixed 280dp cards reachable on narrow windows
            // instead of squeezing them.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.lg),
                verticalAlignment = Alignment.Top,
            ) {
                plans.forEach { plan ->
                    val isCurrent = subscription.tier == plan.tier
                    val isFree = plan.tier == SubscriptionTier.FREE
                    // Only the PRO card gets the gradient primary button; the other cards use the
                    // secondary style.
                    val isRecommended = plan.tier == SubscriptionTier.PRO
                    // The minimum height plus the weighted spacer below keep the buttons near the
                    // bottom of each card, even when taglines or bullets differ in length.
                    PanelCard(
                        modifier = Modifier
                            .width(280.dp)
                            .heightIn(min = 360.dp),
                    ) {
                        Column(
                            modifier = Modifier.fillMaxHeight(),
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                            ) {
                                Text(
                                    text = plan.tier.displayName,
                                    style = AiTheme.type.heading,
                                    color = AiTheme.colors.textPrimary,
                                )
                                if (isCurrent) {
                                    StatusPill(label = "Current", status = AiStatus.Success)
                                }
                            }
                            Spacer(Modifier.height(AiSpacing.xs))
                            Text(
                                text = plan.priceLabel,
                                style = AiTheme.type.numeric,
                                color = AiTheme.colors.accent,
                            )
                            Spacer(Modifier.height(AiSpacing.sm))
                            Text(
                                text = plan.tagline,
                                style = AiTheme.type.body,
                                color = AiTheme.colors.textSecondary,
                            )
                            Spacer(Modifier.height(AiSpacing.lg))
                            plan.bullets.forEach { bullet ->
                                Row(verticalAlignment = Alignment.Top) {
                                    Text(
                                        text = "•  ",
                                        style = AiTheme.type.body,
                                        color = AiTheme.colors.textSecondary,
                                    )
                                    Text(
                                        text = bullet,
                                        style = AiTheme.type.body,
                                        color = AiTheme.colors.textPrimary,
                                    )
                                }
                            }
                            // Takes up the leftover height in the card's column so the
                            // call-to-action sits at the bottom.
                            Spacer(Modifier.weight(1f))

                            // Branch order matters. For a FREE subscriber the Free card reads
                            // "Current plan", because `isCurrent` is tested before `isFree`. For a
                            // PRO subscriber the Free card reads "Default", and the Team card
                            // reads "Upgrade to" followed by the Team display name.
                            val ctaText = when {
                                isCurrent -> "Current plan"
                                isFree -> "Default"
                                // Only the card whose tier started the checkout shows this text.
                                // During a Pro checkout the Team card keeps its upgrade label but
                                // is disabled by the `enabled` check.
                                checkoutInProgress == plan.tier -> "Opening checkout…"
                                else -> "Upgrade to ${plan.tier.displayName}"
                            }
                            // Keyed on the card's inputs so each card keeps a stable click lambda
                            // across recompositions. The lambda reads and writes
                            // `checkoutInProgress` and `statusMessage` through their state
                            // delegates, so it always sees current values without being keyed on
                            // them.
                            val ctaAction = remember(isFree, isCurrent, plan, scope, repository, uriHandler) {
                                {
                                    // Repeats the button's enabled rule, so a click that still
                                    // arrives on a free or current card does nothing.
                                    if (!isFree && !isCurrent) {
                                        // Set before launching, so the buttons disable and show
                                        // loading on the next frame, before the suspend call
                                        // returns.
                                        checkoutInProgress = plan.tier
                                        scope.launch {
                                            // The callback runs when `startCheckout` hands back
                                            // the outcome text from `launchCheckout`. Writing the
                                            // message and clearing the in-progress tier inside it
                                            // re-enables the buttons only after the checkout call
                                            // has produced a result.
                                            startCheckout(repository, plan, uriHandler) {
                                                statusMessage = it
                                                checkoutInProgress = null
                                            }
                                        }
                                    }
                                }
                            }
                            if (isRecommended) {
                                PrimaryButton(
                                    text = ctaText,
                                    onClick = ctaAction,
                                    enabled = !isCurrent && !isFree && checkoutInProgress == null,
                                    loading = checkoutInProgress == plan.tier,
                                    modifier = Modifier.fillMaxWidth(),
                                    brandGradient = true,
                                )
                            } else {
                                SecondaryButton(
                                    text = ctaText,
                                    onClick = ctaAction,
                                    enabled = !isCurrent && !isFree && checkoutInProgress == null,
                                    loading = checkoutInProgress == plan.tier,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(AiSpacing.xl))
            // Shown only after a checkout has reported back; before that nothing is drawn, apart
            // from the spacer above.
            statusMessage?.let {
                Text(
                    text = it,
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.info.fg,
                )
            }

            Spacer(Modifier.height(AiSpacing.lg))
            // FlowRow wraps the footer buttons onto new lines when the width runs out, instead of
            // clipping them.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // Calls the callback directly with no repository call, letting the caller move on
                // while the user stays on the free tier.
                GhostButton(
                    text = "Continue with my own API key",
                    onClick = onSubscriptionUpdated,
                )
                // Runs `refreshSubscription` in the screen's scope with `onSubscriptionUpdated`
                // passed in. A newly paid tier then also reaches the cards through the collected
                // subscription flow.
                GhostButton(
                    text = "I just paid — refresh subscription",
                    onClick = {
                        scope.launch { refreshSubscription(repository, onSubscriptionUpdated) }
                    },
                )
                // The sign-out action is offered only when a handler is supplied; the default null
                // hides it.
                if (onSignOut != null) {
                    GhostButton(
                        text = "Sign out",
                        onClick = onSignOut,
                    )
                }
            }
        }
    }
}
