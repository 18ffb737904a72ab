package com.seldaro.ai.agent

/** Records the verify summary produced for [tool]. */
internal suspend fun recordToolVerifySummary(tool: String, summary: String) {
    // Thin wrapper; both arguments pass unchanged to recordVerifySummary.
    recordVerifySummary(tool, summary)
}
