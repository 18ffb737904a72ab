/*
 * Runs a three-step SubAgentPlan through SubAgentOrchestrator with a recording executor in place
 * of real sub-agents. The executor stores the prompt each step got and, through the registry the
 * orchestrator hands it, calls the task tool and a plain tool. That shows dependencies ordering
 * the steps, only successful summaries reaching dependants, and nested sub-agents being refused. A
 * plan whose dependencies form a cycle must be rejected.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import java.util.concurrent.ConcurrentHashMap
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.Test

class SubAgentPlanTest {
    /**
     * Answers any call with "ran <name>", so a different answer shows the orchestrator's wrapper
     * stepped in.
     */
    private val parent = object : ToolRegistry {
        override fun toolDefinitions(): List<ToolDefinition> = emptyList()
        override fun requiresApproval(toolName: String) = false
        override suspend fun execute(name: String, arguments: JsonObject) = "ran $name"
    }

    @Test
    fun `a plan runs after its prerequisites, hands on only successful summaries and refuses nested sub-agents`() = runBlocking {
        // Concurrent maps, in case the orchestrator runs independent steps at the same time.
        val prompts = ConcurrentHashMap<String, String>()
        val nested = ConcurrentHashMap<String, String>()
        val executor = object : SubAgentStepExecutor {
            override suspend fun execute(
                step: SubAgentStep, prompt: String, registry: ToolRegistry,
                maxToolCalls: Int, maxTokens: Int, parentModel: String?,
            ): StepExecution {
                prompts[step.id] = prompt
                nested[step.id] = registry.execute("task", JsonObject(emptyMap())) + " / " +
                    registry.execute("read_file", JsonObject(emptyMap()))
                // Step b reports failure, so its summary must be withheld from c.
                return StepExecution(summary = "summary of ${step.id}", ok = step.id != "b")
            }
        }
        // c is listed first yet depends on a and b, so it has to wait for both.
        val plan = SubAgentPlan(
            listOf(
                SubAgentStep("c", "combine", dependsOn = listOf("a", "b")),
                SubAgentStep("a", "read"),
                SubAgentStep("b", "fail"),
            ),
        )
        val results = SubAgentOrchestrator(null, executor).execute(plan, parent)

        // Results come back in plan order, not execution order, with b marked failed.
        assertEquals(listOf("c" to "ok", "a" to "ok", "b" to "failed"), results.map { it.id to it.status })
        assertTrue("summary of a" in prompts.getValue("c"))
        assertFalse("summary of b" in prompts.getValue("c"))
        // The wrapped registry refuses task with an error string but still passes read_file to the
        // parent.
        assertTrue(nested.getValue("a").startsWith("Error: sub-agents may not invoke the 'task' tool"))
        assertTrue(nested.getValue("a").endsWith("ran read_file"))

        val cycle = SubAgentPlan(listOf(SubAgentStep("x", "x", dependsOn = listOf("y")), SubAgentStep("y", "y", dependsOn = listOf("x"))))
        // x and y depend on each other, so no order exists and execute throws
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { SubAgentOrchestrator(null, executor).execute(cycle, parent) }
        // assertFailsWith returns the exception, so Unit makes the runBlocking block return Unit
        // as a JUnit test needs.
        Unit
    }
}
