package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * An in-progress training spec.
 *
 * Field values are stored as untyped [JsonElement] slots addressed by JSON
 * Pointer.
 *
 * All mutation returns a **new** draft.
 *
 * Validation and hashing delegate to [SpecValidator] and [SpecHash], keeping
 * this type a pure pointer-addressed container.
 */
data class TrainingSpecDraft(
    val json: JsonObject = JsonObject(emptyMap()),
) {
    // ------------------------------------------------------------ containers

    /** The raw wire slot at [pointer], or null when nothing is set there. */
    operator fun get(pointer: String): JsonElement? {
        var current: JsonElement = json
        for (token in JsonPointer.tokens(pointer)) {
            // On an array, a non-numeric token, including "-", reads as unset rather than failing.
            current = when (current) {
                is JsonObject -> current[token] ?: return null
                is JsonArray -> current.getOrNull(token.toIntOrNull() ?: return null) ?: return null
                else -> return null
            }
        }
        return current
    }

    /** Typed read of the field described by [lens], or null when unset. */
    operator fun <T> get(lens: SpecLens<T>): T? = this[lens.pointer]?.let { lens.read(it) }

    /**
     * A new draft with [value] written at [pointer], creating intermediate
     * objects/arrays as needed. A null [value] removes the slot and prunes
     * containers that become empty.
     */
    fun with(pointer: String, value: JsonElement?): TrainingSpecDraft {
        val tokens = JsonPointer.tokens(pointer)
        // An empty pointer addresses the whole document, which this slot-level update cannot
        // replace.
        require(tokens.isNotEmpty()) { "use TrainingSpecDraft(json) to replace the whole document" }
        // Removing the last member prunes the root to null, which becomes an empty document here.
        val updated = update(json, tokens, value) ?: JsonObject(emptyMap())
        return TrainingSpecDraft((updated as? JsonObject) ?: JsonObject(emptyMap()))
    }

    /** A new draft with the slot at [pointer] removed (siblings untouched). */
    fun without(pointer: String): TrainingSpecDraft = with(pointer, null)

    /** Typed write: a new draft with [lens] set to [value]; null clears the slot. */
    fun <T> with(lens: SpecLens<T>, value: T?): TrainingSpecDraft =
        with(lens.pointer, value?.let { lens.write(it) })

    // ------------------------------------------------------------------ read

    /** JCS canonical form of the document. */
    fun canonicalJson(): String = Jcs.canonicalize(json)

    /** Hash of the document, delegated to [SpecHash]. */
    fun specHash(): String = SpecHash.of(json)

    /** Validation of the document, delegated to [SpecValidator]. */
    fun validate(supportedRevision: Int = 0): LocalSpecValidation =
        SpecValidator.validate(json, supportedRevision = supportedRevision)

    /** Paths the structural validator reports as unknown properties. */
    fun unknownFields(): List<String> =
        SpecStructuralValidator.validate(json)
            .filter { it.code == "unknown_property" }
            .map { it.path }

    // ------------------------------------------------------------- internals

    private fun update(node: JsonElement?, tokens: List<String>, value: JsonElement?): JsonElement? {
        val head = tokens.first()
        val rest = tokens.drop(1)

        // Arrays are addressed by numeric index or the append token "-".
        if (node is JsonArray || (node == null && head == "-" && value != null)) {
            // A missing array is created only for the append token "-" with a value; a numeric
            // token on a missing node creates an object member such as "0" instead.
            val array = ((node as? JsonArray)?.toMutableList()) ?: mutableListOf()
            val index = (if (head == "-") array.size else head.toIntOrNull())
                ?: throw IllegalArgumentException("'$head' is not an array index")
            // The array size itself is allowed as the append position: with 3 elements, "3"
            // appends and "4" throws.
            require(index in 0..array.size) { "index $index is outside the array (size ${array.size})" }
            val child = if (rest.isEmpty()) value else update(array.getOrNull(index), rest, value)
            when {
                // Removing an element shifts every later element down one index.
                child == null && index < array.size -> array.removeAt(index)
                child == null -> Unit // removing an already-absent path is a no-op
                index == array.size -> array.add(child)
                else -> array[index] = child
            }
            return JsonArray(array)
        }

        // Everything else is an object slot keyed by ordinary member names. A
        // non-object, non-array node is replaced by the object path being written.
        val obj = (node as? JsonObject) ?: JsonObject(emptyMap())
        // Copying into a LinkedHashMap keeps existing member order, so an overwritten key stays in
        // place and a new key goes last.
        val children = LinkedHashMap<String, JsonElement>(obj)
        // An absent member recurses with a null node, so a write builds the missing path and a
        // removal returns null without adding anything.
        val child = if (rest.isEmpty()) value else update(children[head], rest, value)
        when {
            // Removal drops an empty object left behind under the slot, while
            // writing an explicit empty object is kept.
            child != null && (rest.isEmpty() || value != null || child !is JsonObject || child.isNotEmpty()) ->
                children[head] = child
            else -> children.remove(head)
        }
        // Returning null only on removal lets the caller prune this now-empty container; a write
        // always yields an object, even an empty one.
        return if (children.isEmpty() && value == null) null else JsonObject(children)
    }

    // ----------------------------------------------------------------- entry

    companion object {
        /** A fresh draft carrying `spec_version` 1 and a `name`. */
        fun new(name: String): TrainingSpecDraft =
            TrainingSpecDraft(
                JsonObject(
                    linkedMapOf(
                        "spec_version" to JsonPrimitive(1),
                        "name" to JsonPrimitive(name),
                    ),
                ),
            )

        /**
         * Parses a spec from JSON. Syntax and top-level shape problems are
         * reported here; deeper checks run in [TrainingSpecDraft.validate].
         */
        fun parse(text: String): DraftParseResult {
            val scan = JsonScanner.parse(text)
            val element = scan.element
                ?: return DraftParseResult(draft = null, issues = scan.issues)
            // Any scanner issues are passed on even when the draft is accepted.
            return if (element is JsonObject) {
                DraftParseResult(TrainingSpecDraft(element), scan.issues)
            } else {
                DraftParseResult(
                    draft = null,
                    issues = scan.issues + SpecIssue(
                        path = "",
                        code = "type_mismatch",
                        severity = IssueSeverity.ERROR,
                        message = "the spec must be a JSON object, not " +
                            SpecStructuralValidator.typeName(element),
                    ),
                )
            }
        }
    }
}
