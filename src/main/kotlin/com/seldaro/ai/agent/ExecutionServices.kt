package com.seldaro.ai.agent

import com.seldaro.ai.mcp.outbound.UntrustedFraming
import com.seldaro.ai.platform.FileSystem

/**
 * The execution seams an agent entry point consults, bundled so a runner carries one
 * parameter instead of one per control.
 *
 * Nothing here adds state, ownership, or policy — it is a carrier.
 *
 * @property agentExecutionEnabled Resolver for the agent execution switch; defaults to `true`.
 */
data class ExecutionServices(
    val hookRegistry: HookRegistry? = null,
    val selfVerifier: SelfVerifier? = null,
    val verifyFs: FileSystem? = null,
    val stagedReader: (suspend (String) -> String?)? = null,
    val emitVerifyMessage: (suspend (String, String) -> Unit)? = null,
    val approval: ApprovalPort? = null,
    val audit: ToolAuditSink? = null,
    val taint: TaintTracker? = null,
    /** Native tool descriptors by name. */
    val descriptors: Map<String, ToolDescriptor> = emptyMap(),
    /** Additional trusted directories. */
    val extraTrustedDirs: List<String> = emptyList(),
    /** The read/search jail roots; unjailed by default. */
    val jailRoots: List<String> = UNJAILED,
    val readFingerprints: ReadContentFingerprints? = null,
    val grants: ApprovalGrantStore? = null,
    val promptMeter: SessionPromptMeter? = null,
    val agentExecutionEnabled: () -> Boolean = { true },
    /** Source of untrusted-content wrap nonces; injectable so a fixed nonce can be supplied. */
    val untrustedNonce: () -> String = { UntrustedFraming.newNonce() },
)
