/*
 * Chooses an Approach for a message using substring matches on its lowercased text. Agent keyword
 * rules are checked first, and only for agents in the available set. If none match, broad-scope
 * phrases alone give Decompose, as do multi-step phrases on a message classified as reasoning.
 * Anything else is Direct.
 */
package com.seldaro.ai.ai.routing

object ApproachPlanner {

    // First matching available agentId wins — order is priority.
    private val AGENT_RULES: List<Pair<String, List<String>>> = listOf(
        "code-reviewer" to listOf(
            "review", "code review", "audit", "look for bugs", "find bugs", "security review",
        ),
        "test-writer" to listOf(
            "write test", "write tests", "unit test", "add tests", "add a test", "test coverage",
        ),
        "docs" to listOf(
            "document ", "documentation", "kdoc", "javadoc", "docstring", "add comments", "write docs",
        ),
        "migration" to listOf(
            "migrate", "port to", "upgrade to", "convert to",
        ),
        "store-operations" to listOf(
            "orders", "refund", "inventory", "catalog", "checkout",
        ),
        "school-assistant" to listOf(
            "student", "gradebook", "report card", "grading", "attendance", "enrollment",
        ),
    )

    /**
     * The spaces around " then " keep words such as "strengthen" from counting as a step signal.
     */
    private val MULTISTEP_SIGNALS = listOf(
        "and then", "step 1", "steps:", " then ", "after that", "finally,", "1)", "2)", "\n1.", "\n2.",
    )

    private val BROAD_SIGNALS = listOf(
        "across the codebase", "every file", "all files", "entire codebase", "whole project", "throughout the",
    )

    fun plan(message: String, availableAgentIds: Set<String>): Approach {
        val lower = message.lowercase()

        // An unavailable agent is skipped, so "review and add tests" goes to code-reviewer if
        // present, else to test-writer.
        for ((agentId, keywords) in AGENT_RULES) {
            if (agentId in availableAgentIds && keywords.any { lower.contains(it) }) {
                return Approach.Agent(agentId)
            }
        }

        // The classifier gets the original message, not the lowercased copy.
        val looksReasoning = TaskClassifier.classify(message) == TaskClass.REASONING
        val multiStep = MULTISTEP_SIGNALS.any { lower.contains(it) }
        val broad = BROAD_SIGNALS.any { lower.contains(it) }

        // Multi-step signals count only with REASONING, so "step 1" in a non-reasoning, non-broad
        // message still yields Direct.
        return if (broad || (looksReasoning && multiStep)) Approach.Decompose else Approach.Direct
    }
}
