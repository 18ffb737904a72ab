package com.seldaro.ai.ai

import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.ai.routing.RoutingPolicy
import io.ktor.utils.io.ByteChannel
import io.ktor.utils.io.close
import io.ktor.utils.io.writeStringUtf8
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AiRulesTest {
    @Test
    fun `SSE events split across chunk boundaries are joined`() = runBlocking {
        val channel = ByteChannel()
        launch {
            for (piece in listOf("data: {\"a\":", "1}\r", "\n\nda", "ta: [DONE]\n", "\n")) {
                channel.writeStringUtf8(piece); channel.flush()
            }
            channel.close()
        }
        val events = SseParser(channel).parseEvents().toList()
        assertEquals(listOf("{\"a\":1}", "[DONE]"), events.map { it.data })
    }

    @Test
    fun `routing follows each policy`() {
        val router = AutoRouter()
        val hard = "refactor this across the codebase"
        val healthy = emptyMap<String, Boolean>()
        assertEquals(AutoRouter.OFF_SENTINEL_PROVIDER, router.decide(hard, 0, RoutingPolicy.OFF, healthy).providerId)
        assertEquals(AutoRouter.PROVIDER_SELDARO_LOCAL, router.decide(hard, 0, RoutingPolicy.LOCAL_ONLY, healthy).providerId)
        assertEquals(AutoRouter.PROVIDER_SELDARO_HOSTED, router.decide("hi", 0, RoutingPolicy.CLOUD_ONLY, healthy).providerId)
        assertEquals(AutoRouter.PROVIDER_SELDARO_HOSTED, router.decide(hard, 0, RoutingPolicy.LOCAL_PREFERRED, healthy).providerId)
        val unhealthyLocal = mapOf(AutoRouter.PROVIDER_SELDARO_LOCAL to false)
        assertEquals(AutoRouter.PROVIDER_OLLAMA, router.decide("hi", 0, RoutingPolicy.LOCAL_ONLY, unhealthyLocal).providerId)
        router.setOrgLocked(true)
        assertTrue(router.decide(hard, 0, RoutingPolicy.CLOUD_ONLY, healthy).providerId == AutoRouter.PROVIDER_SELDARO_LOCAL)
    }
}

class PrivacyRedactorTest {
    @Test
    fun `a secret is redacted and personal data only under the default rules`() {
        val text = "key sk-abcdefghijklmnopqrstuvwx mail a@b.io"
        val secrets = com.seldaro.ai.ai.privacy.PrivacyRedactor.redact(text, com.seldaro.ai.ai.privacy.PrivacyRedactor.secretsOnly())
        assertEquals("key [REDACTED_API_KEY] mail a@b.io", secrets.text)
        assertEquals(listOf("api_key"), secrets.events.map { it.ruleName })
        val all = com.seldaro.ai.ai.privacy.PrivacyRedactor.redact(text)
        assertEquals("key [REDACTED_API_KEY] mail [REDACTED_EMAIL]", all.text)
        assertTrue(com.seldaro.ai.ai.privacy.PrivacyRedactor.redact("nothing here").isClean)
    }
}
