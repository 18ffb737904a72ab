package com.seldaro.ai.training.spec

import kotlinx.serialization.Serializable

/**
 * One parse/validation/lint finding: where it is ([path]), what it is ([code]), how severe it
 * is, a human-readable [message] and an optional [hint].
 */
@Serializable
public data class SpecIssue(
    val path: String,
    val code: String,
    val severity: IssueSeverity,
    val message: String,
    val hint: String? = null,
) {
    /**
     * True only for ERROR; every other severity counts as not an error here.
     */
    public val isError: Boolean get() = severity == IssueSeverity.ERROR
}
