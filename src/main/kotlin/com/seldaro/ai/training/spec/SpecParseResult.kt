package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonElement

/**
 * Result of parsing a spec document: the parsed [element], if any, and the [issues] found.
 * [ok] holds only when there is an element and no issues.
 */
public data class SpecParseResult(
    public val element: JsonElement?,
    public val issues: List<SpecIssue>,
) {
    /**
     * Any issue, even one that is not an error, makes the result not ok.
     */
    public val ok: Boolean get() = element != null && issues.isEmpty()
}
