/*
 * Adapts the built-in prompt registry and resource provider into ContextPrompt and ContextResource
 * entries tagged with a first-party builtin provider identity. Rendering and reading are deferred
 * to lambdas that call back into the registry and provider when used.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.agent.ProviderOrigin
import com.seldaro.ai.agent.ToolProviderIdentity
import com.seldaro.ai.agent.ToolTrustTier

/**
 * The program's own resources ([McpResourceProvider]) and prompts ([PromptRegistry]) as a
 * [ContextSource]; it ranks above remote servers' sources.
 */
class BuiltinContextSource(
    private val resourceProvider: McpResourceProvider,
    private val promptRegistry: PromptRegistry,
) : ContextSource {
    override val id: String = ID
    override val priority: Int = PRIORITY

    /**
     * Each render lambda looks its prompt up again by name, so it renders what the registry holds
     * under that name at render time.
     */
    override fun seedPrompts(): List<ContextPrompt> = promptRegistry.listPrompts().map { prompt ->
        ContextPrompt(
            name = prompt.name,
            description = prompt.description,
            arguments = prompt.arguments,
            category = prompt.category,
            provider = PROVIDER,
            render = { args -> promptRegistry.getPrompt(prompt.name, args) },
        )
    }

    /**
     * A missing description becomes an empty string and a missing MIME type defaults to
     * text/plain.
     */
    override suspend fun listResources(): List<ContextResource> = resourceProvider.listResources().map { resource ->
        ContextResource(
            uri = resource.uri,
            name = resource.name,
            description = resource.description ?: "",
            mimeType = resource.mimeType ?: "text/plain",
            provider = PROVIDER,
            read = { resourceProvider.readResource(resource.uri) },
        )
    }

    companion object {
        const val ID = "builtin"
        const val PRIORITY = 100
        val PROVIDER = ToolProviderIdentity(
            providerId = "seldaro-ai",
            displayName = "Seldaro AI",
            tier = ToolTrustTier.FirstPartyBuiltin,
            origin = ProviderOrigin.BUILTIN,
        )
    }
}
