package com.seldaro.ai.packs

import com.seldaro.ai.agent.Capability
import com.seldaro.ai.agent.PlatformId
import com.seldaro.ai.agent.ProviderOrigin
import com.seldaro.ai.agent.ToolClassification
import com.seldaro.ai.agent.ToolProviderIdentity
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.agent.ToolTrustTier

/** Priority of pack tool sources. */
const val PACK_SOURCE_PRIORITY: Int = 50

/** Provider-id prefix that scopes a pack's tools (`pack:<manifest id>`). */
const val PACK_PROVIDER_PREFIX: String = "pack:"

/**
 * Built from every PlatformId entry, so platforms added to the enum are included without editing
 * this set.
 */
internal val PLATFORMS_ALL: Set<PlatformId> = PlatformId.entries.toSet()

/** Surfaces on which pack tools may run. */
val PACK_SURFACES: Set<ToolSurfaceId> = setOf(
    ToolSurfaceId.IN_APP,
    ToolSurfaceId.TASK,
    ToolSurfaceId.LOCAL_API,
    ToolSurfaceId.HEADLESS,
    ToolSurfaceId.CLI,
    ToolSurfaceId.MCP_HTTP,
    ToolSurfaceId.MCP_STDIO,
    ToolSurfaceId.MOBILE_DEEPLINK,
)

/**
 * Provider identity for a pack: id is `pack:<manifest id>`, display name falls back to the
 * manifest id when blank, first-party-pack trust tier and pack origin.
 */
fun packProviderIdentity(manifest: DomainPackManifest) = ToolProviderIdentity(
    providerId = PACK_PROVIDER_PREFIX + manifest.id,
    displayName = manifest.displayName.ifBlank { manifest.id },
    tier = ToolTrustTier.FirstPartyPack,
    origin = ProviderOrigin.PACK,
)

/**
 * ToolClassification from a declarative endpoint's method + read-only flag: the read-only flag
 * wins; PUT/PATCH/DELETE are idempotent; anything else is destructive.
 */
fun packToolClassification(readOnly: Boolean, method: String): ToolClassification = if (readOnly) {
    // The read-only flag wins over the method, so a read-only DELETE or POST is still classed
    // read-only.
    ToolClassification.ReadOnly
} else {
    // Method case is ignored, so "delete" counts as DELETE. Any other method that is not
    // read-only, including GET or an empty string, is classed as destructive.
    when (method.uppercase()) {
        "PUT", "PATCH", "DELETE" -> ToolClassification.Idempotent
        else -> ToolClassification.Destructive
    }
}

/**
 * What a pack tool may do through its pack's gateway: read the tenant's data and, unless it is
 * read-only, write it.
 */
fun packToolCapabilities(readOnly: Boolean): Set<Capability> =
    if (readOnly) setOf(Capability.TENANT_READ) else setOf(Capability.TENANT_READ, Capability.TENANT_WRITE)
