/*
 * Runs CommerceAgentService against a local TestHost whose handler picks a status and body from
 * the path and method. Each service call therefore shows up as one line in host.requests.
 * refreshAll fills the state flow with access, triggers and the agent switch. The action methods
 * return Result values that the tests check for success or for a typed CommerceAgentException. The
 * recorded request lines are then checked for order, method, path and JSON body. A non-200 status
 * makes every route fail the same way, which drives the forbidden and signed-out case.
 */
package com.seldaro.ai.commerce

import com.seldaro.ai.MapCredentials
import com.seldaro.ai.TestHost
import io.ktor.client.HttpClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommerceAgentServiceTest {
    /**
     * Any status other than 200 short-circuits every route with an empty body, so gateway(403)
     * makes every call answer 403.
     */
    private fun gateway(status: Int = 200) = TestHost { method, path, _ ->
        when {
            status != 200 -> status to ""
            path.endsWith("/policy") -> 200 to """{"payload":{"enabled":true}}"""
            path.endsWith("/approvals") -> 200 to """{"payload":[{"id":"r1"}]}"""
            path.contains("/activity") -> 200 to """{"payload":[],"nextCursor":""}"""
            path.endsWith("/triggers") && method == "GET" -> 200 to """{"payload":[{"id":"t1","event":"order.created","agentId":"a","enabled":true}]}"""
            // Only this revert path answers 409, which revert reports as NotReversible.
            path.endsWith("/actions/x9/revert") -> 409 to ""
            path.contains("/summary?window=7d") -> 200 to """{"payload":{"window":"7d","ordersHandled":3,"actionsPending":1}}"""
            else -> 200 to "{}"
        }
    }

    @Test
    fun `overview, approvals, revert, policy and triggers go through the gateway`() = runBlocking {
        gateway().use { host ->
            val service = CommerceAgentService(MapCredentials("access_token" to "t"), HttpClient(), host.url)
            service.refreshAll()
            val state = service.state.value
            assertEquals(CommerceAccess.Granted, state.access)
            assertEquals(listOf("t1"), state.triggers.map { it.id })
            assertTrue(state.isAgentOn)
            assertTrue(service.approve("r1").isSuccess)
            assertTrue(service.reject("r1", "no").isSuccess)
            assertTrue(service.revert("x9").exceptionOrNull() is CommerceAgentException.NotReversible)
            assertTrue(service.setTriggerEnabled("t1", false).isSuccess)
            assertTrue(service.fireTrigger("t1").isSuccess)
            // 19.99 * 100 is 1998.999… in binary floating point. The PUT body assertion below
            // expects 1999, so majorToMinor must round rather than truncate.
            val policy = CommerceAgentPolicy(enabled = true, maxRefundMinor = CommerceAgentService.majorToMinor(19.99))
            assertTrue(service.savePolicy(policy).isSuccess)
            assertTrue(host.requests.any { it.startsWith("PUT /api/ai/v1/commerce/policy") && it.contains("\"maxRefundMinor\":1999") })
            val overview = buildSummaryDisplay(service.summary("7d").getOrThrow())
            assertTrue(overview.heroSentence.startsWith("This week your agent handled 3 orders"), overview.heroSentence)
            // The second space-separated token of each request line is the path. The expected list
            // fixes both the order of the five POSTs and their routes, and setTriggerEnabled(…,
            // false) goes to /disable.
            val posts = host.requests.filter { it.startsWith("POST") }.map { it.split(' ')[1] }
            assertEquals(
                listOf("/api/ai/v1/commerce/approvals/r1/approve", "/api/ai/v1/commerce/approvals/r1/reject",
                    "/api/ai/v1/commerce/actions/x9/revert", "/api/ai/v1/commerce/triggers/t1/disable", "/api/ai/v1/commerce/triggers/t1/fire"),
                posts,
            )
            // reject sends its reason as a JSON object at the end of the request line.
            assertTrue(host.requests.first { it.contains("/reject") }.endsWith("""{"reason":"no"}"""))
        }
    }

    @Test
    fun `a forbidden role sees the forbidden state and no session sees signed out`() = runBlocking {
        gateway(403).use { host ->
            val service = CommerceAgentService(MapCredentials("access_token" to "t"), HttpClient(), host.url)
            service.refreshAll()
            assertEquals(CommerceAccess.Forbidden, service.state.value.access)
            assertTrue(service.approve("r1").exceptionOrNull() is CommerceAgentException.RequiresStoreAdmin)
            // With no access_token, refreshAll reports SignedOut rather than Forbidden, even
            // against this host that answers 403 everywhere.
            val signedOut = CommerceAgentService(MapCredentials(), HttpClient(), host.url)
            signedOut.refreshAll()
            assertEquals(CommerceAccess.SignedOut, signedOut.state.value.access)
        }
    }
}
