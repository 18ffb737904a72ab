package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * An ordered, directed-acyclic-graph plan of [SubAgentStep]s.
 *
 * Validation is strict: [validate] returns a list of human-readable problems the
 * caller can feed back to the model verbatim so it can fix its own plan.
 */
@Serializable
data class SubAgentPlan(
    val steps: List<SubAgentStep>,
) {

    /**
     * Structural validation. Empty result means the plan is usable.
     * Checks: non-empty, at most [MAX_STEPS], unique non-blank ids, non-blank
     * tasks, every `dependsOn` resolves to a real step id, no self-dependency,
     * and the dependency graph is acyclic (Kahn's algorithm).
     */
    fun validate(): List<String> {
        val problems = mutableListOf<String>()
        if (steps.isEmpty()) problems += "plan has no steps"
        if (steps.size > MAX_STEPS) problems += "plan has ${steps.size} steps — the maximum is $MAX_STEPS"

        val ids = steps.map { it.id }
        // Each blank id adds its own problem, so two blank ids give two identical messages.
        ids.filter { it.isBlank() }.forEach { _ -> problems += "step id must be non-blank" }
        // A duplicated id is reported once, however many times it repeats.
        ids.groupingBy { it }.eachCount().filter { it.value > 1 }.keys
            .forEach { problems += "duplicate step id '$it'" }
        steps.filter { it.task.isBlank() }.forEach { problems += "step '${it.id}' has a blank task" }

        val idSet = ids.toSet()
        for (step in steps) {
            for (dep in step.dependsOn) {
                when {
                    // Self-dependency is tested first, so a step naming itself gets that message
                    // and not "unknown step".
                    dep == step.id -> problems += "step '${step.id}' depends on itself"
                    dep !in idSet -> problems += "step '${step.id}' depends on unknown step '$dep'"
                }
            }
        }

        // Acyclicity — only meaningful once ids/deps are structurally sound.
        if (problems.isEmpty() && topologicalOrder(steps) == null) {
            problems += "dependency cycle detected — the plan must be a DAG"
        }
        return problems
    }

    companion object {
        /** Hard cap: a plan with more steps than this is rejected at validation. */
        const val MAX_STEPS = 8
        const val MAX_DEP_SUMMARY_CHARS = 4_000
    }
}

/**
 * Topological order of [steps] via Kahn's algorithm, or null when the graph has
 * a cycle. Dependencies on unknown ids and self-dependencies are ignored here.
 */
fun topologicalOrder(steps: List<SubAgentStep>): List<SubAgentStep>? {
    val byId = steps.associateBy { it.id }
    // Unknown and self dependencies are left out here exactly as when building dependents below,
    // so counts and decrements match. A dependency listed twice counts twice and is decremented
    // twice.
    val inDegree = steps.associate { s -> s.id to s.dependsOn.count { it in byId && it != s.id } }
        .toMutableMap()
    val dependents = mutableMapOf<String, MutableList<String>>()
    for (s in steps) for (dep in s.dependsOn) {
        if (dep in byId && dep != s.id) dependents.getOrPut(dep) { mutableListOf() } += s.id
    }
    // FIFO queue seeded in list order, so independent steps keep their input order in the result.
    val ready = ArrayDeque(steps.filter { inDegree[it.id] == 0 }.map { it.id })
    val order = mutableListOf<SubAgentStep>()
    while (ready.isNotEmpty()) {
        val id = ready.removeFirst()
        order += byId.getValue(id)
        for (child in dependents[id].orEmpty()) {
            val remaining = (inDegree.getValue(child)) - 1
            inDegree[child] = remaining
            if (remaining == 0) ready.addLast(child)
        }
    }
    // Steps on a cycle never reach in-degree zero and are never added, so a shorter order means a
    // cycle.
    return if (order.size == steps.size) order else null
}
