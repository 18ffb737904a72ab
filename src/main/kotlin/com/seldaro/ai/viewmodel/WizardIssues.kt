package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.SpecIssue

/**
 * Routes spec issues to wizard steps and fields by their pointer path.
 */
object WizardIssues {

    /**
     * Each issue goes to the single step that WizardStep.owning picks for its path.
     */
    fun forStep(step: WizardStep, issues: List<SpecIssue>): List<SpecIssue> =
        issues.filter { WizardStep.owning(it.path) == step }

    /** Issues under exactly this pointer (or its subtree) — for inline field display. */
    fun at(pointer: String, issues: List<SpecIssue>): List<SpecIssue> =
        issues.filter { it.path == pointer || it.path.startsWith("$pointer/") }

    /**
     * ERROR outranks WARNING. Returns null when the step has neither, whatever other issues it
     * holds.
     */
    fun worst(step: WizardStep, issues: List<SpecIssue>): IssueSeverity? {
        val mine = forStep(step, issues)
        return when {
            mine.any { it.severity == IssueSeverity.ERROR } -> IssueSeverity.ERROR
            mine.any { it.severity == IssueSeverity.WARNING } -> IssueSeverity.WARNING
            else -> null
        }
    }
}
