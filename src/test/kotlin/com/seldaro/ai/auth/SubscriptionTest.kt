package com.seldaro.ai.auth

import com.seldaro.ai.MapCredentials
import com.seldaro.ai.TestHost
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SubscriptionTest {
    // The billing host as a stand-in would answer it: no paid plan, billing not configured.
    private fun billing() = TestHost { _, path, _ -> if (path.endsWith("/checkout")) 503 to "" else 404 to "" }

    @Test
    fun `subscription refresh and checkout against an unpaid billing host`() = runBlocking {
        billing().use { host ->
            val repo = KtorSubscriptionRepository(MapCredentials("access_token" to "t"), host.client())
            val sub = repo.refresh()
            assertEquals(SubscriptionTier.FREE, sub.tier)
            assertEquals(Subscription.FREE_DEFAULT, repo.subscription.value)
            assertEquals(CheckoutStart.BillingNotConfigured, repo.startCheckoutDetailed(SubscriptionTier.PRO))
            assertTrue(host.requests.all { it.contains("Bearer t") })
        }
    }

    @Test
    fun `signed out makes no request and an unreachable host stays free`() = runBlocking {
        billing().use { host ->
            val repo = KtorSubscriptionRepository(MapCredentials(), host.client())
            assertEquals(Subscription.UNKNOWN, repo.refresh())
            assertEquals(CheckoutStart.NotSignedIn, repo.startCheckoutDetailed(SubscriptionTier.PRO))
            assertEquals(0, host.requests.size)
        }
        val offline = KtorSubscriptionRepository(MapCredentials("access_token" to "t"), io.ktor.client.HttpClient())
        assertEquals(SubscriptionTier.FREE, offline.refresh().tier)
    }

    @Test
    fun `kill switch follows the catalog flag with tenant override and fails off`() = runBlocking {
        val catalog = """{"payload":[{"key":"ai_subscription_gate","enabled":false,"tenantOverrides":{"b1":true}}]}"""
        TestHost { _, _, _ -> 200 to catalog }.use { host ->
            val creds = MapCredentials("access_token" to "t")
            assertTrue(KtorRemoteKillSwitches(creds, host.client()) { "b1" }.refresh())
            assertFalse(KtorRemoteKillSwitches(creds, host.client()) { "b2" }.refresh())
        }
        TestHost { _, _, _ -> 500 to "" }.use { host ->
            assertFalse(KtorRemoteKillSwitches(MapCredentials("access_token" to "t"), host.client()).refresh())
        }
    }

    @Test
    fun `trial runs thirty days from account creation`() {
        val created = Instant.parse("2025-01-01T00:00:00Z")
        val active = computeTrialStatus(created.toString(), created + 10.days)
        assertTrue(active.isActive && !active.hasEnded)
        assertEquals(20, active.daysLeft)
        assertTrue(computeTrialStatus(created.toString(), created + 31.days).hasEnded)
        assertFalse(computeTrialStatus(null, created).started)
    }
}
