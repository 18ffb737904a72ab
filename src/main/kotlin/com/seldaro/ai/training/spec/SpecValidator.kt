package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The client-side validator: runs the three-layer pipeline — L0 lexical
 * ([JsonScanner]), L1 structural ([SpecStructuralValidator]), L2 semantic ([TrainingSpecRules]).
 *
 * It stops early: a document that doesn't even parse is not passed on to be
 * "validated", and later layers only run when the earlier ones found no errors.
 */
object SpecValidator {

    fun validate(text: String, supportedRevision: Int = SpecValues.SPEC_REVISION): LocalSpecValidation {
        val scan = JsonScanner.parse(text)
        // With no parsed element there is no root and no hash, and only the lexical issues are
        // returned.
        val root = scan.element ?: return LocalSpecValidation(null, scan.issues, null)
        return validate(root, scan.issues, supportedRevision)
    }

    fun validate(
        root: JsonElement,
        l0Issues: List<SpecIssue> = emptyList(),
        supportedRevision: Int = SpecValues.SPEC_REVISION,
    ): LocalSpecValidation {
        // Lexical and structural errors stop the pipeline before the next layer runs.
        if (l0Issues.any { it.isError }) return LocalSpecValidation(root, l0Issues, null)

        val structural = SpecStructuralValidator.validate(root, supportedRevision)
        // Lexical warnings are kept and reported alongside the structural issues.
        val issues = l0Issues + structural
        if (issues.any { it.isError }) return LocalSpecValidation(root, issues, null)

        // The cast throws ClassCastException for a non-object root, so it depends on the
        // structural layer reporting an error for one.
        val semantic = TrainingSpecRules.check(root as JsonObject)
        val all = issues + semantic
        // Only a spec without errors gets a hash; warnings alone don't prevent it.
        val hash = if (all.none { it.isError }) SpecHash.of(root) else null
        return LocalSpecValidation(root, all, hash)
    }
}
