/*
 * Tests GatewayCatalogService over a TestHost that answers by HTTP method: GET lists one disabled
 * model, POST returns it enabled, and any other method returns it disabled. The second test covers
 * a 403 answer and a service with no access token, and checks the platform-admin role test.
 */
package com.seldaro.ai.admin

import com.seldaro.ai.MapCredentials
import com.seldaro.ai.TestHost
import io.ktor.client.HttpClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GatewayCatalogServiceTest {
    /**
     * The %s is filled with the enabled flag through String.format.
     */
    private val model = """{"modelId":"m1","displayName":"M1","vendor":"openai","enabled":%s}"""

    @Test
    fun `admin refreshes, enables and disables catalogue models`() = runBlocking {
        TestHost { method, _, _ ->
            when (method) {
                "GET" -> 200 to """{"payload":[${model.format(false)}]}"""
                "POST" -> 200 to """{"payload":${model.format(true)}}"""
                else -> 200 to """{"payload":${model.format(false)}}"""
            }
        }.use { host ->
            val service = GatewayCatalogService(MapCredentials("access_token" to "t"), HttpClient(), host.url)
            service.refresh()
            assertEquals(CatalogAccess.Granted, service.state.value.access)
            assertEquals(listOf("m1"), service.state.value.models.map { it.modelId })
            assertTrue(service.upsert(UpsertGatewayModelRequest(modelId = "m1", enabled = true)).getOrThrow().enabled)
            // A successful upsert also updates the service's state list, not only the model it
            // returns.
            assertTrue(service.state.value.models.single().enabled)
            assertFalse(service.disable("m1").getOrThrow().enabled)
            // One request per call, in call order: refresh lists, upsert posts, disable deletes.
            assertEquals(listOf("GET", "POST", "DELETE"), host.requests.map { it.substringBefore(' ') })
            // The logged line carries the bearer token taken from the access_token credential.
            assertTrue(host.requests.last().startsWith("DELETE /api/ai/admin/models/m1 Bearer t"))
        }
    }

    @Test
    fun `a forbidden role or no session sees the forbidden or signed-out state`() = runBlocking {
        TestHost { _, _, _ -> 403 to "" }.use { host ->
            val service = GatewayCatalogService(MapCredentials("access_token" to "t"), HttpClient(), host.url)
            service.refresh()
            assertEquals(CatalogAccess.Forbidden, service.state.value.access)
            // After a 403, disable fails with RequiresPlatformAdmin.
            assertTrue(service.disable("m1").exceptionOrNull() is GatewayCatalogException.RequiresPlatformAdmin)
            val signedOut = GatewayCatalogService(MapCredentials(), HttpClient(), host.url)
            signedOut.refresh()
            assertEquals(CatalogAccess.SignedOut, signedOut.state.value.access)
            // The count covers both services and all three calls.
            assertEquals(2, host.requests.size)
        }
        // The role check ignores surrounding spaces and rejects STORE_OWNER.
        assertTrue(isPlatformAdminRole(" admin ") && !isPlatformAdminRole("STORE_OWNER"))
    }
}
