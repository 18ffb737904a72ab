package com.seldaro.ai.agent

/**
 * Oldest-first ordering of child sessions by
 * [SubAgentRunner.ChildSession.lastUsedMs], used when enforcing the session cap.
 */
internal class SubAgentRunnerChildSessionComparator : Comparator<SubAgentRunner.ChildSession> {
    /**
     * Smaller lastUsedMs sorts first. Equal timestamps compare as equal.
     */
    override fun compare(a: SubAgentRunner.ChildSession, b: SubAgentRunner.ChildSession): Int =
        compareValues(a.lastUsedMs, b.lastUsedMs)
}
