package com.seldaro.ai.mcp

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.packs.PackToolHost
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

@StabilityInferred(parameters = 0)
class ToolDispatcherImpl : ToolDispatcher, PackToolHost {

    // ── Input-schema blocks used by listTools ─────────────────────────
    // Each "Properties" builder fills a tool's `properties` object and each
    // "Required" builder fills its `required` array.

    private fun JsonObjectBuilder.symbolQueryFileProperty() {
        put("type", "string")
        put("description", "Optional file path to disambiguate")
    }

    private fun JsonObjectBuilder.symbolQueryProperties() {
        putJsonObject("symbol") { symbolQuerySymbolProperty() }
        putJsonObject("file") { symbolQueryFileProperty() }
    }

    /**
     * Each name added here must also be a key in symbolQueryProperties. A required name with no
     * matching property gives a schema that no call can satisfy.
     */
    private fun JsonArrayBuilder.symbolQueryRequired() {
        add("symbol")
    }

    private fun JsonObjectBuilder.fileFilterDirectoryProperty() {
        put("type", "string")
        put("description", "Filter by directory name")
    }

    private fun JsonObjectBuilder.fileFilterPatternProperty() {
        put("type", "string")
        put("description", "Glob pattern (e.g., '*.kt', 'src/**/*.swift')")
    }

    private fun JsonObjectBuilder.fileFilterLanguageProperty() {
        put("type", "string")
        put("description", "Filter by language")
    }

    /**
     * There is no matching Required builder, so all three filters are optional and an empty
     * argument object is valid.
     */
    private fun JsonObjectBuilder.fileFilterProperties() {
        putJsonObject("directory") { fileFilterDirectoryProperty() }
        putJsonObject("pattern") { fileFilterPatternProperty() }
        putJsonObject("language") { fileFilterLanguageProperty() }
    }

    // Tool without arguments: its `properties` object stays empty.
    private fun JsonObjectBuilder.noArgumentProperties() {
    }

    private fun JsonObjectBuilder.importsFileProperty() {
        put("type", "string")
        put("description", "File path to get imports for")
    }

    private fun JsonObjectBuilder.importsDirectionProperty() {
        put("type", "string")
        // Direction is a free string with no enum. The two accepted values and the default of
        // imports are stated only in this text, so changing them means editing the text.
        put(
            "description",
            "'imports' (what this file imports) or 'imported_by' (what imports this file). Default: imports",
        )
    }

    private fun JsonObjectBuilder.importsProperties() {
        putJsonObject("file") { importsFileProperty() }
        putJsonObject("direction") { importsDirectionProperty() }
    }

    private fun JsonArrayBuilder.importsRequired() {
        add("file")
    }

    private fun JsonObjectBuilder.contextSymbolProperty() {
        put("type", "string")
        put("description", "Symbol name to get context for")
    }

    /**
     * Same text as symbolQueryFileProperty; keep both in step if the wording changes.
     */
    private fun JsonObjectBuilder.contextFileProperty() {
        put("type", "string")
        put("description", "Optional file path to disambiguate")
    }

    private fun JsonObjectBuilder.contextProperties() {
        putJsonObject("symbol") { contextSymbolProperty() }
        putJsonObject("file") { contextFileProperty() }
    }

    private fun JsonArrayBuilder.contextRequired() {
        add("symbol")
    }

    private fun JsonObjectBuilder.decisionRecallSymbolProperty() {
        put("type", "string")
        // The word "required" here is only text; decisionRecallRequired is what actually marks
        // symbol as required in the schema.
        put(
            "description",
            "Symbol name (function, class, etc.) — required",
        )
    }

    private fun JsonObjectBuilder.decisionRecallProperties() {
        putJsonObject("symbol") { decisionRecallSymbolProperty() }
    }

    private fun JsonArrayBuilder.decisionRecallRequired() {
        add("symbol")
    }

    private fun JsonObjectBuilder.decisionRecordSymbolProperty() {
        put("type", "string")
        put("description", "Symbol the decision is about")
    }

    private fun JsonObjectBuilder.decisionRecordSummaryProperty() {
        put("type", "string")
        put("description", "Short headline summary of the decision (one line)")
    }

    private fun JsonObjectBuilder.decisionRecordRationaleProperty() {
        put("type", "string")
        put("description", "Why this decision was made — free text, multi-line OK")
    }

    private fun JsonObjectBuilder.decisionRecordShareProperty() {
        // Declared as boolean, so schema-checking clients send true or false, not the strings
        // "true" or "false".
        put("type", "boolean")
        put(
            "description",
            "Optional. When true, also queue the recorded decision " +
                "for an immediate team-knowledge push (requires the " +
                "'Sync team knowledge' setting to be on). Default false.",
        )
    }

    private fun JsonObjectBuilder.decisionRecordProperties() {
        putJsonObject("symbol") { decisionRecordSymbolProperty() }
        putJsonObject("decision_summary") { decisionRecordSummaryProperty() }
        putJsonObject("rationale") { decisionRecordRationaleProperty() }
        putJsonObject("share") { decisionRecordShareProperty() }
    }

    private fun JsonArrayBuilder.decisionRecordRequired() {
        // Only the three text fields are required; share stays out of this list so callers can
        // omit it, and the description gives false as its default.
        add("symbol"); add("decision_summary"); add("rationale")
    }

    private fun JsonObjectBuilder.decisionTimelinePathProperty() {
        put("type", "string")
        // The value has to match the file entity's name in the graph, so a repo-relative path is
        // expected rather than an absolute one.
        put("description", "Repo-relative path of the file (matches the `kind='file'` KG entity name)")
    }

    private fun JsonObjectBuilder.decisionTimelineMaxProperty() {
        // Integer type, so a schema-checking client rejects fractional values; the default of 5 is
        // stated only in the text.
        put("type", "integer")
        put("description", "Max commits to return (default: 5)")
    }

    private fun JsonObjectBuilder.decisionTimelineProperties() {
        putJsonObject("path") { decisionTimelinePathProperty() }
        putJsonObject("max") { decisionTimelineMaxProperty() }
    }

    private fun JsonArrayBuilder.decisionTimelineRequired() {
        add("path")
    }

    private fun JsonObjectBuilder.fileLookupPathProperty() {
        put("type", "string")
        put("description", "Full or partial file path")
    }

    private fun JsonObjectBuilder.fileLookupProperties() {
        putJsonObject("path") { fileLookupPathProperty() }
    }

    private fun JsonArrayBuilder.fileLookupRequired() {
        add("path")
    }

    private fun JsonObjectBuilder.definitionNameProperty() {
        put("type", "string")
        put("description", "Symbol name to find the definition of")
    }

    private fun JsonObjectBuilder.definitionKindProperty() {
        put("type", "string")
        put("description", "Optional kind filter: class, fun, struct, etc.")
    }

    private fun JsonObjectBuilder.definitionProperties() {
        putJsonObject("name") { definitionNameProperty() }
        putJsonObject("kind") { definitionKindProperty() }
    }

    private fun JsonArrayBuilder.definitionRequired() {
        add("name")
    }

    private fun JsonObjectBuilder.referencesSymbolProperty() {
        put("type", "string")
        put("description", "Symbol name to find references for")
    }

    private fun JsonObjectBuilder.referencesLimitProperty() {
        put("type", "integer")
        // The default of 100 and the cap of 1000 appear only in the description text. The schema
        // itself declares no minimum, maximum or default, so clients see these limits as prose,
        // not as enforced JSON Schema bounds.
        put("description", "Max references to return (default: 100, hard cap: 1000)")
    }

    private fun JsonObjectBuilder.referencesDirectoryProperty() {
        put("type", "string")
        put("description", "Filter by directory name")
    }

    private fun JsonObjectBuilder.referencesProperties() {
        putJsonObject("symbol") { referencesSymbolProperty() }
        putJsonObject("limit") { referencesLimitProperty() }
        putJsonObject("directory") { referencesDirectoryProperty() }
    }

    private fun JsonArrayBuilder.referencesRequired() {
        add("symbol")
    }

    private fun JsonObjectBuilder.callGraphSymbolProperty() {
        put("type", "string")
        put("description", "Function name to get call graph for")
    }

    private fun JsonObjectBuilder.callGraphDirectionProperty() {
        // Free string with no enum; callers, callees and both are listed only in this description.
        put("type", "string")
        put("description", "'callers', 'callees', or 'both' (default: both)")
    }

    private fun JsonObjectBuilder.callGraphProperties() {
        putJsonObject("symbol") { callGraphSymbolProperty() }
        putJsonObject("direction") { callGraphDirectionProperty() }
    }

    private fun JsonArrayBuilder.callGraphRequired() {
        add("symbol")
    }
}
