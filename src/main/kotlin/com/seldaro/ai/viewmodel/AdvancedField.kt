package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.TrainingSpecDraft
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlin.text.Regex

data class AdvancedField(
    val pointer: String,
    val label: String,
    val kind: FieldKind,
    val choices: List<String> = emptyList(),
    /** Legal range, as display text. */
    val range: String? = null,
    /** Default value, as display text. */
    val defaultText: String? = null,
) {
    /** The draft's current value rendered as raw text for the editor field. */
    fun display(draft: TrainingSpecDraft): String =
        draft.get(pointer)?.let { (it as? JsonPrimitive)?.content ?: it.toString() }.orEmpty()

    /**
     * Type-aware parse of raw text into a JSON value. Returns `null` for
     * blank (= field unset).
     */
    fun parse(text: String): JsonElement? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        return when (kind) {
            // Text matching the JSON number grammar goes out unquoted with its exact digits
            // ("1e-4" stays "1e-4", with no Int or Double round trip); other text, such as "auto",
            // stays a string.
            FieldKind.INT, FieldKind.NUMBER -> if (NUMBER.matches(trimmed)) JsonUnquotedLiteral(trimmed) else JsonPrimitive(trimmed)
            // Only exact lowercase "true" or "false" become booleans.
            FieldKind.BOOL -> trimmed.toBooleanStrictOrNull()?.let(::JsonPrimitive) ?: JsonPrimitive(trimmed)
            // Choice text is sent as typed and is not matched against choices here.
            FieldKind.CHOICE -> JsonPrimitive(trimmed)
        }
    }

    private companion object {
        // JSON number grammar; text that doesn't match is kept as a string.
        val NUMBER = Regex("""-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?""")
    }
}
