package com.seldaro.ai.agent

/**
 * Renders the steps' results as one text block: counts per status, then each step's id, status,
 * tool-call count, token estimate and indented summary.
 */
fun renderStepResults(results: List<StepResult>): String {
    val out = StringBuilder()
    val ok = results.count { it.status == StepStatus.OK }
    val failed = results.count { it.status == StepStatus.FAILED }
    val skipped = results.count { it.status == StepStatus.SKIPPED }
    // Steps with any other status appear in the total but not in these three counts.
    out.append("Plan finished: $ok ok, $failed failed, $skipped skipped (of ${results.size} step(s)).").append('\n')
    for (r in results) {
        out.append('\n')
        out.append("step '${r.id}' — ${r.status} (tool calls: ${r.toolCallCount}, ~tokens: ${r.tokensEstimate})").append('\n')
        for (line in r.summary.lines()) out.append("  $line").append('\n')
    }
    // Drops the final newline and any trailing blank summary lines.
    return out.toString().trimEnd()
}
