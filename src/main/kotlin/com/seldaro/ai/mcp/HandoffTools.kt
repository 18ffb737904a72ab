/*
 * Tool handlers that expose the handoff registry. Mint turns arguments into a new handoff and
 * returns its id, URI, client and model. Claim looks a handoff up by id, marks it claimed and
 * returns its summary. Both return an error result before reading any arguments when no registry
 * is wired. Both reply with a JSON object serialized as plain text.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Mints a handoff from `model`, `summary` and optional `from_client` (defaults to "unknown")
 * and returns its id and URI as JSON text.
 */
fun ToolDispatcherImpl.handleHandoffMint(args: JsonObject?): ToolCallResult {
    val registry = handoffRegistry
        ?: return errorResult("Handoff not available: registry not wired.")
    // A null args object gives the same error as a missing key.
    val model = args?.stringOrNull("model") ?: return errorResult("Error: 'model' required")
    val summary = args?.stringOrNull("summary") ?: return errorResult("Error: 'summary' required")
    if (model.isBlank() || summary.isBlank()) {
        return errorResult("Error: 'model' and 'summary' must be non-blank")
    }
    // A blank from_client counts as absent, so the record and URI carry "unknown" instead of an
    // empty string.
    val fromClient = args?.stringOrNull("from_client")?.takeIf { it.isNotBlank() } ?: "unknown"
    val minted = registry.mint(fromClient, model, summary)
    val payload = buildJsonObject {
        put("id", minted.handoff.id)
        put("uri", minted.uri)
        put("from_client", minted.handoff.fromClient)
        put("model", minted.handoff.model)
    }
    return textResult(payload.toString())
}

/** Claims the handoff with the given `id` and returns it as JSON text. */
fun ToolDispatcherImpl.handleHandoffClaim(args: JsonObject?): ToolCallResult {
    val registry = handoffRegistry
        ?: return errorResult("Handoff not available: registry not wired.")
    val id = args?.stringOrNull("id") ?: return errorResult("Error: 'id' required")
    val handoff = registry.claim(id)
        ?: return errorResult("Handoff '$id' not found or expired.")
    val payload = buildJsonObject {
        put("id", handoff.id)
        put("summary", handoff.summary)
        put("model", handoff.model)
        put("from_client", handoff.fromClient)
        // This is always true here, whether this call made the first claim or a repeat one.
        put("claimed", handoff.claimed)
    }
    return textResult(payload.toString())
}
