package com.seldaro.ai.mcp

import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.ToolClassification
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.agent.newPendingEdit
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.packs.MaterializedPackTool
import com.seldaro.ai.packs.PackToolHost
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class ToolDispatcherImpl(
    /**
     * Store that staged edits go into. Null means no staging store is
     * configured.
     */
    private val pendingEditsStore: PendingEditsStore?,
    /**
     * Registry of context stores, one per [ContextStoreKey].
     */
    private val contextStores: ContextStoreRegistry,
    /**
     * Resolves the caller's current [ContextStoreKey] each time the
     * context store is looked up — see [contextStore].
     */
    private val callerContextKey: () -> ContextStoreKey,
) : ToolDispatcher, PackToolHost {

    /** Materialized pack tools, grouped by key. */
    private val packTools: MutableStateFlow<Map<String, List<MaterializedPackTool>>> = MutableStateFlow(emptyMap())

    /**
     * Runs the materialized pack tool named [name].
     *
     * @return a ToolCallResult if [name] matches a materialized pack
     * tool, or null when no pack tool has that name. A result text that
     * starts with "Error:" marks the call as an error.
     */
    private suspend fun dispatchPackTool(name: String, arguments: JsonObject?): ToolCallResult? {
        // Searches every key's group at once. If two groups hold a tool with the same name, the
        // first in map iteration order wins.
        val tool = packTools.value.values.flatten().firstOrNull { it.name == name } ?: return null
        // Null arguments reach the tool as an empty JSON object, never as null.
        val result = tool.execute(arguments ?: JsonObject(emptyMap()))
        return ToolCallResult(
            content = listOf(ToolContent(text = result)),
            isError = result.startsWith("Error:"),
        )
    }

    /**
     * [ToolRegistry] adapter over this dispatcher: lists its tools, treats
     * every tool that is not read-only (or unknown) as needing approval,
     * and flattens call results to text.
     */
    inner class McpDispatcherToolRegistryAdapter : ToolRegistry {
        /**
         * Built from listTools() on each call, so it reflects the tool list at that moment.
         */
        override fun toolDefinitions(): List<ToolDefinition> = listTools().map {
            ToolDefinition(name = it.name, description = it.description, inputSchema = it.inputSchema)
        }

        /**
         * A tool missing from listTools() yields null, which is not readOnly, so unknown names
         * always require approval.
         */
        override fun requiresApproval(toolName: String): Boolean =
            listTools().firstOrNull { it.name == toolName }?.classification != ToolClassification.readOnly

        override suspend fun execute(name: String, arguments: JsonObject): String {
            val result = dispatchTool(name, arguments)
            // Multi-part results are joined with newlines, so the caller sees a single string.
            val text = result.content.joinToString("\n") { it.text }
            // Add the "Error: " prefix only to failed results that lack it, so text already
            // starting with "Error:" or "Blocked by" passes through unchanged. For example, a
            // failed "file not found" becomes "Error: file not found".
            return if (result.isError && !text.startsWith("Error:") && !text.startsWith("Blocked by")) "Error: $text" else text
        }
    }

    /**
     * An [EditStagingInterceptor] that stages edits into this dispatcher's
     * own [pendingEditsStore].
     *
     * Returns null when no [pendingEditsStore] is configured. The
     * interceptor's [EditStagingInterceptor.isStagingEnabled] asks
     * [stagingEnabledProvider] on every call.
     */
    fun mcpStagingInterceptor(): EditStagingInterceptor? {
        val store = pendingEditsStore ?: return null
        return object : EditStagingInterceptor {
            override fun isStagingEnabled(): Boolean = stagingEnabledProvider()
            override suspend fun stage(
                filePath: String,
                originalContent: String,
                newContent: String,
                rationale: String,
            ): String {
                val edit = newPendingEdit(
                    filePath = filePath,
                    originalContent = originalContent,
                    newContent = newContent,
                    rationale = rationale,
                )
                store.stage(edit)
                // Only the first 8 characters of the id go into the message, to keep it short.
                return "Staged edit to $filePath — see Refactor Preview to apply or revert. (id=${edit.id.take(8)})"
            }
            /**
             * Returns the newest pending edit's new content for this exact path. Edits in any
             * other status are ignored, and null means nothing is pending.
             */
            override suspend fun readStaged(filePath: String): String? =
                store.edits.value
                    .filter { it.status == PendingEdit.Status.Pending && it.filePath == filePath }
                    .maxByOrNull { it.createdAtMs }
                    ?.newContent
        }
    }

    /** Context store for the caller's current key, looked up in the
     *  registry on every access — see [callerContextKey]. */
    internal val contextStore: ContextStore
        get() = contextStores.storeFor(callerContextKey())

    // Property schemas for the built-in tool list.
    private fun nameProperty(builder: JsonObjectBuilder) {
        builder.put("type", "string")
        builder.put("description", "Symbol name (function, class, etc.)")
    }

    private fun readPathProperty(builder: JsonObjectBuilder) {
        builder.put("type", "string")
        builder.put("description", "Full or partial file path")
    }

    private fun readStartLineProperty(builder: JsonObjectBuilder) {
        builder.put("type", "integer")
        builder.put("description", "Start line (1-indexed). Omit for full file.")
    }

    private fun readEndLineProperty(builder: JsonObjectBuilder) {
        builder.put("type", "integer")
        builder.put("description", "End line (inclusive). Omit for full file.")
    }

    /**
     * Only "path" is required, per readRequired. Omitting startLine and endLine reads the whole
     * file.
     */
    private fun readSchema(builder: JsonObjectBuilder) {
        builder.putJsonObject("path") { readPathProperty(this) }
        builder.putJsonObject("startLine") { readStartLineProperty(this) }
        builder.putJsonObject("endLine") { readEndLineProperty(this) }
    }

    private fun readRequired(builder: JsonArrayBuilder) {
        builder.add("path")
    }

    private fun searchSchema(builder: JsonObjectBuilder) {
        builder.putJsonObject("query") { put("type", "string"); put("description", "Text to search for") }
        builder.putJsonObject("directory") { put("type", "string"); put("description", "Filter by directory name") }
        builder.putJsonObject("language") { put("type", "string"); put("description", "Filter by language (kotlin, swift, python, etc.)") }
        // The default and cap are stated to the client here. This schema does not enforce them.
        builder.putJsonObject("limit") { put("type", "integer"); put("description", "Max results (default: 100, hard cap: 1000)") }
    }

    private fun searchRequired(builder: JsonArrayBuilder) {
        builder.add("query")
    }

    private fun symbolSchema(builder: JsonObjectBuilder) {
        builder.putJsonObject("query") { put("type", "string"); put("description", "Symbol name to search for") }
        builder.putJsonObject("kind") { put("type", "string"); put("description", "Filter by kind: class, fun, struct, interface, enum, etc.") }
        builder.putJsonObject("directory") { put("type", "string"); put("description", "Filter by directory name") }
    }

    private fun symbolRequired(builder: JsonArrayBuilder) {
        builder.add("query")
    }
}
