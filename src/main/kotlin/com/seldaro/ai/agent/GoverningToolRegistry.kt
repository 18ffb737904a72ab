/*
 * Wraps another ToolRegistry so that a tool call must pass several checks before the wrapped
 * registry runs it. Definitions, approval flags and descriptors pass straight through, but execute
 * applies a path jail to the arguments, then an egress check, then an approval gradient bounded by
 * the policy's capability ceiling. The first refusal returns an "Error:" string. Each refusal and
 * each completed call is sent to the audit sink when one exists. Results from untrusted providers
 * mark the taint tracker and are framed before being returned.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.mcp.outbound.UntrustedFraming
import com.seldaro.ai.util.sha256Hex
import kotlinx.serialization.json.JsonObject

/**
 * ctx supplies the policy, the principal and optional services; each service that is null is
 * skipped by the calls below.
 */
class GoverningToolRegistry(
    internal val delegate: ToolRegistry,
    private val ctx: ExecutionContext,
) : ToolRegistry {

    override fun toolDefinitions(): List<ToolDefinition> = delegate.toolDefinitions()

    override fun requiresApproval(toolName: String): Boolean =
        delegate.requiresApproval(toolName)

    override fun descriptor(toolName: String): ToolDescriptor? = delegate.descriptor(toolName)

    override suspend fun execute(name: String, arguments: JsonObject): String {
        // A descriptor from ctx.services takes precedence over the delegate's. With neither, the
        // call is treated as coming from UNKNOWN_PROVIDER in the DiscoveredRemote tier with only
        // the OPAQUE capability.
        val descriptor = ctx.services.descriptors[name] ?: delegate.descriptor(name)
        val provider = descriptor?.provider ?: UNKNOWN_PROVIDER
        val capabilities = descriptor?.capabilities ?: setOf(Capability.OPAQUE)
        // No approval port: the path jail, egress and capability policy still apply;
        // a call they let through runs without prompts and is recorded as ungated.
        val approval = ctx.services.approval
        val firstPartyBuiltin = provider.tier == ToolTrustTier.FirstPartyBuiltin

        // Paths in the arguments are checked against the jail roots plus the extra trusted
        // directories, in a mode taken from the descriptor. On refusal the offending JSON pointer
        // is passed to record, which stores only its hash.
        val jailVerdict = sweepArguments(arguments, ctx.services.jailRoots + ctx.services.extraTrustedDirs, modeFor(descriptor))
        if (jailVerdict is PathJailVerdict.Refused) {
            record(name, provider, capabilities, arguments, "denied", "path_jail", null, jailVerdict.pointer)
            return "Error: ${jailVerdict.reason}"
        }

        // The host may be null. record then stores an empty destination list, and the host does
        // not affect the grant key below.
        val host = outboundHostOf(arguments)
        val egress = inspectEgress(host, arguments, firstPartyBuiltin)
        if (egress is EgressVerdict.Deny) {
            record(name, provider, capabilities, arguments, "denied", egress.kind.name, host)
            return "Error: ${egress.reason}"
        }

        // The policy's capability ceiling is clamped to what the provider's tier allows.
        val effectiveCeiling = ctx.policy.capabilityCeiling.intersect(
            ctx.policy.trust.capabilitiesFor(provider.tier),
        )

        // An egress Prompt verdict does not stop the call here; it only sets egressPrompt so the
        // gradient can choose a prompting gate.
        val decision = ApprovalGradient.decide(
            namespacedName = name,
            capabilities = capabilities,
            effectiveCeiling = effectiveCeiling,
            provider = provider,
            taint = ctx.services.taint,
            egressPrompt = egress is EgressVerdict.Prompt,
            host = host,
        )

        // Deny refuses even without an approval port. Allow and both prompt gates fall through to
        // execution, or run ungated when approval is null.
        when (val gate = decision.gate) {
            is ToolGate.Deny -> {
                record(name, provider, capabilities, arguments, "denied", decision.rule.name, host)
                return "Error: ${gate.reason}"
            }
            is ToolGate.Allow -> {
                if (approval == null) return executeUngated(name, provider, capabilities, arguments, host)
                /* executes below */
            }
            is ToolGate.PromptAlways -> {
                if (approval == null) return executeUngated(name, provider, capabilities, arguments, host)
                if (!ask(approval, gate.prompt, key = null)) {
                    record(name, provider, capabilities, arguments, "denied", "user_refused", host)
                    return USER_REFUSED
                }
            }
            is ToolGate.PromptOnceRemember -> {
                if (approval == null) return executeUngated(name, provider, capabilities, arguments, host)
                // The grant key joins the provider's surface fingerprint, the tool name and a
                // scope key built from gate.scope, the first path in the arguments and the host. A
                // stored grant is found only for that exact key.
                val key = GrantKey(
                    provider.surfaceFingerprint, name,
                    ApprovalGrantStore.scopeKeyFor(
                        gate.scope, firstPathIn(arguments, descriptor), host,
                    ),
                )
                // Without a grant store the user is prompted every time.
                val grants = ctx.services.grants
                if (grants == null || !grants.isGranted(key)) {
                    if (!ask(approval, gate.prompt, key)) {
                        record(name, provider, capabilities, arguments, "denied", "user_refused", host)
                        return USER_REFUSED
                    }
                }
            }
        }

        // The delegate runs only after every check above has let the call through.
        // Prompt gates are audited as "approved" even when a stored grant skipped the prompt.
        return executeAndRecord(name, provider, capabilities, arguments, host, decision.gate.decisionName(), "ok")
    }

    /**
     * Audits the call with decision "ungated" and outcome "no_approval_port", so calls made
     * without an approval port can be told apart in the log.
     */
    private suspend fun executeUngated(
        name: String,
        provider: ToolProviderIdentity,
        capabilities: Set<Capability>,
        arguments: JsonObject,
        host: String?,
    ): String = executeAndRecord(name, provider, capabilities, arguments, host, "ungated", "no_approval_port")

    /** Runs the delegate, then taints, fingerprints, audits and frames its result. */
    private suspend fun executeAndRecord(
        name: String,
        provider: ToolProviderIdentity,
        capabilities: Set<Capability>,
        arguments: JsonObject,
        host: String?,
        decision: String,
        outcome: String,
    ): String {
        // If the delegate throws, the exception leaves this method before any taint, fingerprint
        // or audit step runs.
        val result = delegate.execute(name, arguments)
        val provenance = UntrustedFraming.provenanceFor(provider.tier)

        // Taint is recorded against the provider id, and the gradient receives it on later calls.
        if (provenance == ContentProvenance.Untrusted) {
            ctx.services.taint?.markTainted(provider.providerId)
        }
        // A successful local-read tool arms the content-fingerprint imprint heuristic.
        if (Capability.PATH_READ in capabilities || Capability.INDEX_READ in capabilities) {
            ctx.services.readFingerprints?.record(result)
        }

        // The audit is written after fingerprinting. The returned text is framed only when
        // provenance is Untrusted, using a nonce fetched from the services for this call.
        record(name, provider, capabilities, arguments, decision, outcome, host)
        return UntrustedFraming.frameIfUntrusted(
            body = result,
            provenance = provenance,
            providerId = provider.providerId,
            toolName = name,
            nonce = ctx.services.untrustedNonce(),
        )
    }

    /**
     * The prompt is counted before the user answers, so refused prompts are metered too.
     */
    private suspend fun ask(approval: ApprovalPort, prompt: ToolGate.Prompt, key: GrantKey?): Boolean {
        // Each prompt shown to the user is counted.
        ctx.services.promptMeter?.recordPrompt()
        return when (val answer = approval.request(prompt)) {
            is ApprovalAnswer.Deny -> false
            is ApprovalAnswer.Allow -> true
            is ApprovalAnswer.AllowAndRemember -> {
                // PromptAlways passes a null key, so an AllowAndRemember answer there behaves as a
                // one-time Allow. Nothing is stored when the grant store is absent.
                if (key != null) ctx.services.grants?.remember(key)
                true
            }
        }
    }

    /**
     * First-party builtins are only checked for content read earlier in the
     * conversation, which raises a prompt; every other provider goes through
     * the [EgressGuard] with the policy's and the tier's allowed hosts.
     */
    private fun inspectEgress(host: String?, arguments: JsonObject, firstPartyBuiltin: Boolean): EgressVerdict {
        // The arguments' JSON text is the payload for both the fingerprint match and the guard's
        // size and host checks.
        val payload = arguments.toString()
        if (firstPartyBuiltin) {
            // Without a fingerprint store, a builtin's egress is always allowed.
            val imprint = ctx.services.readFingerprints?.matches(payload) ?: false
            return if (imprint) {
                EgressVerdict.Prompt(
                    "IndexContentDetected: this call would send content the agent read from your machine this conversation",
                )
            } else {
                EgressVerdict.Allow
            }
        }
        // A new guard is built per call. Its allowed hosts are the union of the policy's list and
        // the trust profile's list, and its byte limit comes from the trust profile.
        val guard = EgressGuard(
            maxBytes = ctx.policy.trust.maxArgBytes,
            allowedHosts = ctx.policy.allowedEgressHosts + ctx.policy.trust.allowedEgressHosts,
            readFingerprints = ctx.services.readFingerprints,
        )
        return guard.inspect(host, payload)
    }

    private suspend fun record(
        name: String,
        provider: ToolProviderIdentity,
        capabilities: Set<Capability>,
        arguments: JsonObject,
        decision: String,
        outcome: String,
        host: String?,
        pathPointer: String = "",
    ) {
        // Without an audit sink nothing is recorded, and the call's outcome is unaffected.
        val audit = ctx.services.audit ?: return
        // Raw arguments are never stored, only argDigest of them. A blank path pointer gives an
        // empty touched-path list.
        audit.record(
            ToolAuditEvent(
                eventName = "agent_tool_gate",
                toolName = name,
                providerId = provider.providerId,
                providerTier = provider.tier,
                surface = ctx.surfaceId,
                capabilities = capabilities,
                decision = decision,
                argDigest = argDigest(arguments),
                touchedPathHashes = if (pathPointer.isBlank()) emptyList() else listOf(sha256Hex(pathPointer)),
                destinationHosts = listOfNotNull(host),
                principalTokenId = ctx.principal.tokenId,
                appId = ctx.principal.appId,
                businessId = ctx.principal.businessId,
                traceId = ctx.principal.traceId,
                outcome = outcome,
            ),
        )
    }

    private companion object {
        const val USER_REFUSED = "Error: the user declined this action."
        /**
         * Used for tools no descriptor describes, giving them the DiscoveredRemote tier and
         * DISCOVERED origin.
         */
        val UNKNOWN_PROVIDER = ToolProviderIdentity(
            providerId = "unknown",
            displayName = "an unidentified provider",
            tier = ToolTrustTier.DiscoveredRemote,
            origin = ProviderOrigin.DISCOVERED,
        )

        /**
         * The prompt gates map to "approved". For PromptOnceRemember this also covers calls
         * allowed by a stored grant with no prompt shown.
         */
        fun ToolGate.decisionName(): String = when (this) {
            is ToolGate.Allow -> "allowed"
            is ToolGate.Deny -> "denied"
            else -> "approved"
        }
    }
}
