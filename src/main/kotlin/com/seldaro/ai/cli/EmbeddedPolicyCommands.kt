@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.seldaro.ai.cli

import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.packs.PackRegistry
import com.seldaro.ai.packs.ToolProviderActivation
import com.seldaro.ai.packs.packEnabled
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.policy.OrgPolicyGate
import com.seldaro.ai.policy.OrgPolicyManager
import java.io.File
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// ── `pack` ───────────────────────────────────────────────────────────────────

/**
 * `pack list` — the domain packs known to this install (the built-ins plus any
 * JSON manifest dropped in the packs directory), each with its enabled flag and a
 * credential status. Credential status is `present`/`missing`/`not-required` — the
 * value is never surfaced.
 */
suspend fun packList(scope: EmbeddedCommandScope): JsonElement {
    val registry = loadedPackRegistry(scope)
    val settings = scope.graph.scopeRegistry.rootScope.get<Settings>()
    // Optional: without a `CredentialStorage` every credentialed pack reads as "missing".
    val credentials = scope.graph.scopeRegistry.rootScope.getOrNull<CredentialStorage>()
    return buildJsonObject {
        putJsonArray("packs") {
            for (pack in registry.list()) {
                addJsonObject {
                    put("id", pack.id)
                    put("displayName", pack.displayName)
                    put("version", pack.version)
                    put("domain", pack.domain)
                    put("enabled", packEnabled(settings, pack.id))
                    put(
                        "credential",
                        when {
                            pack.credentialKey.isBlank() -> "not-required"
                            // `== true` makes both an absent CredentialStorage and a null value
                            // read as "missing". Only the status is emitted, never the stored
                            // value.
                            credentials?.get(pack.credentialKey)?.isNotBlank() == true -> "present"
                            else -> "missing"
                        },
                    )
                }
            }
        }
    }
}

/** `pack enable <id>` — enable a domain pack. */
suspend fun packEnable(scope: EmbeddedCommandScope): JsonElement =
    setPackEnabled(scope, enabled = true)

/** `pack disable <id>` — disable a domain pack. */
suspend fun packDisable(scope: EmbeddedCommandScope): JsonElement =
    setPackEnabled(scope, enabled = false)

private suspend fun setPackEnabled(scope: EmbeddedCommandScope, enabled: Boolean): JsonElement {
    val packId = scope.arg(0, "packId")
    val registry = loadedPackRegistry(scope)
    // An unknown id is a usage error. The hint lists the known ids, or "none installed" when the
    // registry is empty.
    val manifest = registry.get(packId) ?: throw CliFailure(
        CliError(
            "bad_usage",
            "No domain pack with id '$packId'.",
            "Known: ${registry.list().joinToString(", ") { it.id }.ifEmpty { "none installed" }}. " +
                "User packs load from ~/.seldaro/packs/*.json.",
        ),
    )

    val settings = scope.graph.scopeRegistry.rootScope.get<Settings>()
    // Read before setEnabled so that "changed" compares the prior state with the requested one.
    // Repeating an enable or disable reports changed=false.
    val wasEnabled = packEnabled(settings, manifest.id)

    val activation = scope.graph.scopeRegistry.rootScope.getOrNull<ToolProviderActivation>()
        ?: throw CliFailure(
            CliError(
                "internal",
                "The pack activation service is not available in this build.",
                "Toggle the pack in the desktop app under Settings → Domain Packs.",
            ),
        )
    // The toggle is applied before the credential check. A missing credential only produces a
    // warning and never undoes or fails the change.
    activation.setEnabled(manifest.id, enabled)

    // Enabling a credentialed pack without a stored credential still succeeds; warn that
    // its tool calls will fail until one is stored.
    val credentials = scope.graph.scopeRegistry.rootScope.getOrNull<CredentialStorage>()
    if (enabled && manifest.credentialKey.isNotBlank() &&
        credentials?.get(manifest.credentialKey).isNullOrBlank()
    ) {
        scope.progress(
            "[pack] ${manifest.id} is enabled but '${manifest.credentialKey}' is empty " +
                "— every tool call will fail until a credential is stored.",
        )
    }

    return buildJsonObject {
        put("id", manifest.id)
        put("displayName", manifest.displayName)
        put("enabled", enabled)
        put("changed", wasEnabled != enabled)
        put(
            "credential",
            when {
                // Same three-way status as pack list; keep the two in step.
                manifest.credentialKey.isBlank() -> "not-required"
                credentials?.get(manifest.credentialKey)?.isNotBlank() == true -> "present"
                else -> "missing"
            },
        )
    }
}

/**
 * The registered pack registry with any user packs from `~/.seldaro/packs` loaded on
 * top, so newly dropped JSON manifests show up on each call. A load failure is only
 * logged at debug level.
 */
private suspend fun loadedPackRegistry(scope: EmbeddedCommandScope): PackRegistry {
    val registry = scope.graph.scopeRegistry.rootScope.get<PackRegistry>()
    // When user.home is unset, user packs are skipped and only the already registered packs are
    // listed.
    System.getProperty("user.home")?.let { home ->
        try {
            registry.loadUserPacks(
                File(home, ".seldaro/packs").path,
                scope.graph.scopeRegistry.rootScope.get<FileSystem>(),
            )
        } catch (e: Throwable) {
            scope.debug("user packs not loaded: ${e.message}")
        }
    }
    return registry
}

// ── `policy` ─────────────────────────────────────────────────────────────────

/** How long `policy show` waits for the gateway before reporting what is cached. */
private const val ORG_POLICY_WAIT_MS = 12_000L

/**
 * `policy show` — the organization policy this install is enforcing, and the provider
 * decision the gate reaches for each registered provider, with the reason for a denial.
 */
suspend fun policyShow(scope: EmbeddedCommandScope): JsonElement {
    val manager = scope.graph.scopeRegistry.rootScope.getOrNull<OrgPolicyManager>()
        ?: throw CliFailure(
            CliError(
                "internal",
                "The org policy manager is not available in this build.",
                "Nothing is enforcing an org policy here; every provider is permitted.",
            ),
        )

    scope.progress("[policy] fetching the org policy…")
    // On timeout the refresh is cancelled and the report falls back to whatever the manager
    // already holds. The 12s in the message mirrors ORG_POLICY_WAIT_MS, so change both together.
    if (withTimeoutOrNull(ORG_POLICY_WAIT_MS) { manager.refresh() } == null) {
        scope.progress("[policy] the gateway did not answer in 12s; reporting what is cached.")
    }

    val policy = manager.policy.value
    val fetched = manager.hasFetchedSuccessfully.value
    // Both the decision and the denial reason are taken from the same policy snapshot read above,
    // so they agree with the reported settings.
    val providers = scope.graph.scopeRegistry.rootScope.get<AIProviderRegistry>().providers.map { provider ->
        Triple(
            provider.identifier,
            OrgPolicyGate.permitsProvider(
                policy,
                provider.identifier,
                provider.requiresApiKey,
            ),
            OrgPolicyGate.denialReason(
                policy,
                provider.identifier,
                provider.requiresApiKey,
            ),
        )
    }

    return buildJsonObject {
        put(
            "source",
            when {
                // A policy is in force, the gateway answered without one, or nothing was fetched.
                policy != null -> "gateway"
                // The gateway answered successfully but returned no policy, which differs from
                // never having fetched one.
                fetched -> "gateway-none"
                else -> "unavailable"
            },
        )
        put("enforced", policy != null)
        // A blank businessId is reported as JSON null, the same as an absent one.
        put("businessId", jsonOf(policy?.businessId?.takeIf { it.isNotBlank() }))
        // With no policy in force, each boolean flag reports false rather than null.
        put("localOnly", policy?.localOnlyMode == true)
        put("byokRequired", policy?.byokRequired == true)
        put("redactionRequired", policy?.redactionRequired == true)
        put("retentionDays", jsonOf(policy?.retentionDays))
        put("maxMonthlyTokens", jsonOf(policy?.maxMonthlyTokens))
        put("perUserDailyTokens", jsonOf(policy?.perUserDailyTokens))
        // A missing allowlist becomes JSON null, so it stays distinguishable from an empty list,
        // which becomes [].
        put("providerAllowlist", policy?.providerAllowlist?.let(::jsonArrayOf) ?: jsonOf(null))
        put("modelAllowlist", policy?.modelAllowlist?.let(::jsonArrayOf) ?: jsonOf(null))
        putJsonArray("providers") {
            for ((id, permitted, reason) in providers) {
                addJsonObject {
                    put("id", id)
                    put("permitted", permitted)
                    put("reason", jsonOf(reason))
                }
            }
        }
    }
}

/**
 * Preserves list order, including duplicates.
 */
private fun jsonArrayOf(values: List<String>): JsonElement = buildJsonArray { for (v in values) add(v) }
