/*
 * Tests RemoteAppPolicyService against a TestHost. A served policy is applied and its versions
 * feed VersionGate, while an unsupported schema or a server error leaves the compiled-in policy in
 * effect.
 */
package com.seldaro.ai

import io.ktor.client.HttpClient
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppPolicyTest {
    @Test
    fun `remote policy is applied and gates the version`() = runBlocking {
        // The extra key is included, and refresh still succeeds, which shows unknown keys are
        // tolerated.
        TestHost { _, _, _ ->
            200 to """{"min_version":"1.7.0","recommended_version":"2.0","agent_execution_enabled":false,"extra":1}"""
        }.use { host ->
            val service = RemoteAppPolicyService(HttpClient(), "${host.url}/app-policy.json", "1.6.5")
            assertTrue(service.refresh())
            val policy = service.effective.value
            assertFalse(policy.agentExecutionEnabled)
            // 1.6.5 is below the minimum 1.7.0. 1.10 compares as a number above 1.7.0 but below
            // 2.0, so an update is only recommended. 2.0.0 counts as equal to 2.0.
            assertEquals(GateResult.UpdateRequired, VersionGate.check("1.6.5", policy.minVersion, policy.recommendedVersion))
            assertEquals(GateResult.UpdateRecommended, VersionGate.check("1.10", policy.minVersion, policy.recommendedVersion))
            assertEquals(GateResult.Allowed, VersionGate.check("2.0.0", policy.minVersion, policy.recommendedVersion))
        }
    }

    @Test
    fun `unsupported schema or failed fetch keeps the compiled-in policy`() = runBlocking {
        TestHost { _, path, _ -> if (path.contains("v2")) 200 to """{"schema_version":2,"min_version":"9.0"}""" else 500 to "" }
            .use { host ->
                for (path in listOf("/v2.json", "/down.json")) {
                    // Built without the version argument, so the parameter's default is used.
                    val service = RemoteAppPolicyService(HttpClient(), host.url + path)
                    assertFalse(service.refresh())
                    assertEquals(EffectiveAppPolicy.COMPILED_IN, service.effective.value)
                }
            }
    }
}
