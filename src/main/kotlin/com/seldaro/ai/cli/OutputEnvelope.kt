package com.seldaro.ai.cli

/**
 * The keys of the `status` command's structured payload. The full key set must be identical across
 * backends: a key that one backend can't determine is present-and-null, never absent.
 */
val STATUS_PAYLOAD_KEYS: List<String> = listOf(
    "backend",
    "toolSurface",
    "version",
    "sdkVersion",
    "endpoint",
    "appRunning",
    "localApi",
    "mcpServer",
    "engine",
    "authenticated",
    "account",
    "provider",
    "indexedProjects",
    "indexedFiles",
    "indexedSymbols",
    "stagedEdits",
)

/** Fails loudly on a backend whose status payload drifts off the shared shape. */
fun requireStatusShape(backend: BackendKind, keys: Set<String>) {
    // Only absence is checked: keys outside STATUS_PAYLOAD_KEYS pass, and missing keys are listed
    // in STATUS_PAYLOAD_KEYS order.
    val missing = STATUS_PAYLOAD_KEYS.filterNot { it in keys }
    // The mismatch surfaces as IllegalStateException naming every missing key.
    check(missing.isEmpty()) {
        "$backend status payload is missing ${missing.size} key(s) the other backend emits: $missing. " +
            "A key this backend cannot determine must be present and null, not absent (see STATUS_PAYLOAD_KEYS)."
    }
}
