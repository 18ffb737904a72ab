package com.seldaro.ai.ai.privacy

/** One rule that fired on an outbound prompt, and how many matches it replaced. */
data class RedactionEvent(val ruleName: String, val ruleClass: RuleClass, val count: Int)
