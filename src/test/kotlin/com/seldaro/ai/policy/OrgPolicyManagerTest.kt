/*
 * Checks how OrgPolicyManager turns a fetched organisation policy into shared state. A local-only
 * policy must restrict the provider gate and lock the router. A failed or slow fetch must leave
 * everything permissive. A TestHost answers the policy and entitlements paths, and each test
 * points seldaro.home at a temp directory first.
 */
package com.seldaro.ai.policy

import com.seldaro.ai.MapCredentials
import com.seldaro.ai.TestHost
import com.seldaro.ai.ai.AIProviderManager
import com.seldaro.ai.ai.routing.AutoRouter
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OrgPolicyManagerTest {
    @TempDir
    lateinit var home: File

    @Test
    fun `a fetched local-only policy reaches the provider gate and the router, and a failed fetch is permissive`(): Unit = runBlocking {
        System.setProperty("seldaro.home", home.absolutePath)
        // The host handler reads this on every request, so changing it between refreshes makes the
        // next policy fetch answer 500.
        var policyStatus = 200
        TestHost { _, path, _ ->
            when {
                path.startsWith("/api/ai/policy") ->
                    policyStatus to """{"status":"ok","payload":{"providerAllowlist":["ollama"],"localOnlyMode":true}}"""
                path.startsWith("/api/subscription/entitlements/summary") -> 200 to """{"payload":{"planName":"Team"}}"""
                else -> 404 to ""
            }
        }.use { host ->
            val providers = AIProviderManager(emptyList())
            val router = AutoRouter()
            // Every dependency is passed as a lazy value. settled is awaited, capped at 5 seconds,
            // before the test calls refresh itself.
            val org = OrgPolicyManager(lazy { MapCredentials("access_token" to "t") }, lazy { host.client() }, lazy { providers }, lazy { router })
            withTimeout(5_000) { org.settled.await() }

            org.refresh()
            assertEquals(true, org.policy.value?.localOnlyMode)
            assertTrue(org.hasFetchedSuccessfully.value && router.isOrgLocked.value)
            assertEquals("Team", org.entitlements.value?.planName)
            // The allowlist holds a single id and localOnlyMode is on, so a provider outside it
            // that requires an API key is refused.
            assertFalse(providers.policyGate.permitsProvider("openai", requiresApiKey = true))

            policyStatus = 500
            org.refresh()
            // After the 500, the policy is cleared rather than kept from the earlier success, and
            // both the gate and the router open again.
            assertNull(org.policy.value)
            assertFalse(router.isOrgLocked.value)
            assertTrue(providers.policyGate.permitsProvider("openai", requiresApiKey = true))
        }
        System.clearProperty("seldaro.home")
    }

    @Test
    fun `a policy endpoint slower than the fetch timeout leaves the policy permissive instead of ending the refresh`(): Unit = runBlocking {
        System.setProperty("seldaro.home", home.absolutePath)
        val answer = CountDownLatch(1)
        TestHost { _, path, _ ->
            if (path.startsWith("/api/ai/policy")) answer.await(30, TimeUnit.SECONDS)
            200 to """{"payload":null}"""
        }.use { host ->
            val org = OrgPolicyManager(lazy { MapCredentials("access_token" to "t") }, lazy { host.client() }, lazy { AIProviderManager(emptyList()) }, lazy { AutoRouter() })
            org.refresh()
            assertNull(org.policy.value)
            answer.countDown()
        }
        System.clearProperty("seldaro.home")
    }
}
