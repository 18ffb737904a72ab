package com.seldaro.ai

import com.seldaro.ai.auth.Subscription
import com.seldaro.ai.auth.SubscriptionTier
import com.seldaro.ai.auth.computeTrialStatus
import com.seldaro.ai.policy.EntitlementSummary
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days

class AppGateTest {
    private val now = Clock.System.now()
    private val endedTrial = computeTrialStatus((now - 40.days).toString(), now)
    private val activeTrial = computeTrialStatus((now - 2.days).toString(), now)
    private val pro = Subscription(SubscriptionTier.PRO, monthlyTokenAllowance = 1_000_000, tokensUsedThisMonth = 0)
    private val exhausted = EntitlementSummary(aiMonthlyTokens = 1_000, tokensUsedThisMonth = 1_000)

    @Test
    fun `signed out signs in, no workspace sets one up, guests and workspace owners reach the app`() {
        assertEquals(EntryGate.SignIn, entryGate(isAuthenticated = false, isGuest = false, businessId = "", forceWorkspaceSetup = false))
        assertEquals(EntryGate.WorkspaceSetup, entryGate(isAuthenticated = true, isGuest = false, businessId = "", forceWorkspaceSetup = false))
        assertEquals(EntryGate.WorkspaceSetup, entryGate(isAuthenticated = true, isGuest = false, businessId = "b1", forceWorkspaceSetup = true))
        assertEquals(EntryGate.Main, entryGate(isAuthenticated = true, isGuest = false, businessId = "b1", forceWorkspaceSetup = false))
        assertEquals(EntryGate.Main, entryGate(isAuthenticated = false, isGuest = true, businessId = "", forceWorkspaceSetup = false))
    }

    @Test
    fun `an ended trial gates the free tier only`() {
        assertTrue(upgradeGate(endedTrial, Subscription.Free, null, false, subscriptionGateEnabled = false))
        assertFalse(upgradeGate(endedTrial, pro, null, false, subscriptionGateEnabled = false))
        assertFalse(upgradeGate(activeTrial, Subscription.Free, null, false, subscriptionGateEnabled = false))
        // No recorded sign-up date is no trial, so nothing has ended.
        assertFalse(upgradeGate(computeTrialStatus(null, now), Subscription.Free, null, false, subscriptionGateEnabled = false))
    }

    @Test
    fun `an exhausted quota gates only under the kill switch`() {
        assertTrue(upgradeGate(activeTrial, pro, exhausted, entitlementsFetched = true, subscriptionGateEnabled = true))
        assertFalse(upgradeGate(activeTrial, pro, exhausted, entitlementsFetched = true, subscriptionGateEnabled = false))
        assertFalse(upgradeGate(activeTrial, pro, exhausted, entitlementsFetched = false, subscriptionGateEnabled = true))
    }
}
