package com.seldaro.ai.training.spec

/**
 * The outcome of parsing a draft file: the draft, if one could be read, and every issue found.
 */
public data class DraftParseResult(
    val draft: TrainingSpecDraft?,
    val issues: List<SpecIssue>,
)
