/*
 * Lists capability atoms; a described tool passes only when the policy ceiling contains every atom
 * it declares.
 */
package com.seldaro.ai.agent

/**
 * Capability atoms a tool declares; checked against the policy's capability
 * ceiling at the tool-execution boundary.
 */
enum class Capability {
    PATH_READ,
    PATH_WRITE,
    PATH_DELETE,
    PROCESS_EXEC,
    NETWORK_EGRESS,
    INDEX_READ,
    INDEX_WRITE,
    TENANT_READ,
    TENANT_WRITE,
    SECRET_READ,
    AGENT_SPAWN,
    OPAQUE,
}
