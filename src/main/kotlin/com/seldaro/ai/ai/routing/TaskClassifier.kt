package com.seldaro.ai.ai.routing

/**
 * Classifies a message into a [TaskClass] using keyword heuristics on the
 * message text alone. Checks run in priority order: trivial, research,
 * reasoning, coding, and fall back to general.
 */
object TaskClassifier {

    /**
     * Keywords are plain substrings of the lowercased text; the spaces in " vs " and "compare "
     * act as rough word boundaries.
     */
    internal val RESEARCH_KEYWORDS = setOf(
        "latest", "newest", "release notes", "changelog", "what's new", "whats new",
        "documentation for", "docs for", "how do i use", "compare ", " vs ",
        "look up", "search for", "find out", "best practice", "current version",
        "as of 2026", "recent ",
    )

    /**
     * "optimi" is a stem, so it matches both "optimize" and "optimise".
     */
    internal val REASONING_KEYWORDS = setOf(
        "why ", "debug", "root cause", "trade-off", "tradeoff", "analyze", "analyse",
        "prove", "optimi", "bottleneck", "explain why", "reason about",
    )

    internal val CODING_KEYWORDS = setOf(
        "implement", "write a", "write the", "write some", "add a ", "add an ",
        "create a", "fix ", "function", "method", "class ", "unit test",
        "write tests", "stack trace", ".kt", ".ts", ".tsx", ".py", ".java",
        ".js", ".rs", ".go", ".swift",
    )

    /**
     * First match wins, so order sets priority: "why does this function fail" is REASONING, not
     * CODING.
     */
    fun classify(message: String): TaskClass {
        val lower = message.lowercase()

        if (AutoRouter.TRIVIAL_KEYWORDS.any { lower.contains(it) }) return TaskClass.TRIVIAL
        // Any http or https link alone classifies the message as research.
        if (RESEARCH_KEYWORDS.any { lower.contains(it) } ||
            lower.contains("http://") || lower.contains("https://")
        ) return TaskClass.RESEARCH
        if (AutoRouter.HARD_KEYWORDS.any { lower.contains(it) } ||
            REASONING_KEYWORDS.any { lower.contains(it) }
        ) return TaskClass.REASONING
        // Code fences are matched against the original text
        if (message.contains("```") || CODING_KEYWORDS.any { lower.contains(it) }) return TaskClass.CODING
        return TaskClass.GENERAL
    }
}
