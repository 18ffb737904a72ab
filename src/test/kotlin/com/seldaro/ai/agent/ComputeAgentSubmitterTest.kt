/*
 * Checks that ComputeAgentSubmitter gives no id when compute refuses a job or schedule, and that
 * buildAgentJobRequest makes a seldaro-ai-agent command carrying the prompt.
 */
package com.seldaro.ai.agent

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ComputeAgentSubmitterTest {
    @Test
    fun `an agent job and schedule go to compute as seldaro-ai-agent runs and a refusal gives no id`() = runBlocking {
        val submitter = ComputeAgentSubmitter()
        // Both the job and the cron schedule come back null from a default submitter.
        assertNull(submitter.submitJob("fix the build", "https://git.example/r.git", "m"))
        assertNull(submitter.createSchedule("fix the build", "https://git.example/r.git", "m", "0 3 * * *"))

        val job = buildAgentJobRequest("fix the build", "https://git.example/r.git", "m")
        assertEquals("seldaro-ai-agent", job.command)
        // The prompt travels as the argument right after --prompt.
        assertEquals("fix the build", job.args[job.args.indexOf("--prompt") + 1])
    }
}
