/*
 * Holds one redaction pattern with its replacement, class and optional extra check.
 */
package com.seldaro.ai.ai.privacy

data class RedactionRule(
    val name: String,
    val regex: Regex,
    val replacement: String,
    val ruleClass: RuleClass,
    val predicate: ((String) -> Boolean)? = null,
)
