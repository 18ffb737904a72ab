/*
 * Checks TelemetryImpl's opt-in and stop rules against a TestHost that records each post. Events
 * go out on a scope built on the test's Job. drain joins that job's children, so each assertion
 * sees every post that was launched.
 */
package com.seldaro.ai.telemetry

import com.russhwolf.settings.PropertiesSettings
import com.seldaro.ai.TestHost
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TelemetryTest {
    private fun drain(job: Job) = runBlocking { job.children.forEach { it.join() } }

    @Test
    fun `events post only while opted in and stop after the server says gone`() {
        // Changed mid-test so the host starts answering 410.
        var status = 200
        TestHost { _, _, _ -> status to "" }.use { host ->
            val job = Job()
            val telemetry = TelemetryImpl(host.client(), PropertiesSettings(Properties()), CoroutineScope(job + Dispatchers.IO))
            telemetry.track("app_launch")
            drain(job)
            assertEquals(0, host.requests.size)

            telemetry.isEnabled = true
            telemetry.track("app_launch", mapOf("screen" to "home"))
            // Only one post is expected for these two events, so the user event carrying an email
            // property is not sent.
            telemetry.track("user", mapOf("email" to "a@b.com"))
            drain(job)
            assertEquals(1, host.requests.size)
            assertTrue(host.requests[0].contains("\"event\":\"app_launch\"") && host.requests[0].contains("\"screen\":\"home\""))

            status = 410
            telemetry.track("app_launch"); drain(job)
            // After a 410 only that one post goes out, and the next track sends nothing, leaving
            // two requests in all.
            telemetry.track("app_launch"); drain(job)
            assertEquals(2, host.requests.size)
        }
    }
}
