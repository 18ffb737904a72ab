package com.seldaro.ai.agent

/** Why the gate decided what it decided. */
enum class GradientRule {
    CapabilityOutsideGrant,

    SecretReadBelowBuiltin,

    IndexContentToNonFirstParty,

    ProcessExec,

    /**
     * An escalation attempted after tainted content was seen.
     */
    TaintedEscalation,

    PathMutation,

    NetworkEgress,

    Opaque,

    ReadOnly,
}
