package com.seldaro.ai.packs

import kotlinx.serialization.Serializable

/**
 * A domain pack manifest (JSON) describing a domain toolset.
 */
@Serializable
data class DomainPackManifest(
    val id: String,
    val version: String = "0.1.0",
    val displayName: String,
    val description: String = "",
    /** Which domain/category this pack covers, e.g. "commerce". */
    val domain: String = "commerce",
    /** HTTP base URL key. */
    val baseUrlKey: String = "/api/ai/v1",
    /** Auth header key, e.g. "X-API-Key". */
    val authHeader: String = "X-API-Key",
    /** Credential store key used to resolve the API key. */
    val credentialKey: String = "",
    /** Tool definitions in this pack. */
    val tools: List<PackToolSpec> = emptyList(),
    /** Prompts introduced by this pack. */
    val prompts: List<PackPromptSpec>? = null,
    /** Agents defined in this pack. */
    val agents: List<String>? = null,
    /** Required permission scopes. */
    val requiredScopes: List<String> = emptyList(),
    /** Whether this pack is built in. */
    val isBuiltin: Boolean = false
)
