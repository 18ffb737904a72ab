package com.seldaro.ai.marketplace

import com.seldaro.ai.agent.AgentDefinition
import com.seldaro.ai.packs.DomainPackManifest
import com.seldaro.compute.feature.template.model.ComputeTemplate

/**
 * A single browseable marketplace item: the published [template], its install [kind],
 * the prepared local payload (or a [payloadError] describing why it couldn't be prepared),
 * and the locally installed version, if any.
 *
 * [collidesWithBuiltin] marks an id shared with a built-in, which a marketplace install
 * cannot replace.
 */
data class MarketplaceListing(
    val template: ComputeTemplate,
    val kind: MarketplaceKind,
    val payloadId: String? = null,
    val payloadVersion: String? = null,
    val payloadError: String? = null,
    val agentDefinition: AgentDefinition? = null,
    val packManifest: DomainPackManifest? = null,
    val installedVersion: String? = null,
    val collidesWithBuiltin: Boolean = false,
) {
    /**
     * Depends only on [installedVersion], so it stays true even when [payloadError] is set.
     */
    val isInstalled: Boolean get() = installedVersion != null
    /**
     * Needs both versions known and compareSemver ranking the payload strictly higher. A null
     * payloadVersion never counts as an update.
     */
    val updateAvailable: Boolean
        get() = installedVersion != null && payloadVersion != null &&
            compareSemver(payloadVersion, installedVersion) > 0
}
