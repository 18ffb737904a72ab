package com.seldaro.ai.agent

/**
 * Structured audit event recorded for a tool call.
 */
data class ToolAuditEvent(
  // Identity / classification
  val eventName: String,
  val toolName: String,
  val providerId: String,
  val providerTier: ToolTrustTier,
  val surface: ToolSurfaceId,
  val capabilities: Set<Capability>,

  // Decision — what the gateway decided.
  val decision: String,

  // Digest of the call arguments.
  val argDigest: String,

  val touchedPathHashes: List<String> = emptyList(),
  val destinationHosts: List<String> = emptyList(),

  // Principal linkage.
  val principalTokenId: String? = null,

  // Attribution.
  val appId: String? = null,
  val businessId: String? = null,
  val traceId: String? = null,
  val parentEventId: String? = null,
  val initiatorClientId: String? = null,
  val delegationChain: List<String> = emptyList(),

  // Outcome metrics.
  val durationMs: Long? = null,
  val outcome: String? = null
)
