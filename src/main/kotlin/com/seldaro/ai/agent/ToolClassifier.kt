package com.seldaro.ai.agent

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Builds a [ToolDescriptor] from a tool's name + input-schema + provider.
 *
 * Two inference passes, conservative:
 *  1. **Schema-arg scan** — argument names imply a side effect category.
 *  2. **Name fragments** — tool-name substrings imply a side effect category.
 *
 * A tool that *looks* read-only but has a write-shaped argument is classified
 * as a write: **false-positive approvals are the safe direction**.
 *
 * First-party built-in tools may pass a hand-authored set of capabilities
 * (via [builtinCapabilities]); every other tool goes through inference.
 */
object ToolClassifier {

    /** Argument names that imply the tool reads or writes a path. */
    private val PATH_ARG_NAMES = setOf(
        "path", "file", "file_path", "filepath", "filename",
        "dir", "directory", "folder",
        "target", "source", "destination", "output"
    )

    /** Argument names that imply the tool *writes/mutates* content. */
    private val WRITE_ARG_NAMES = setOf(
        "content", "contents", "data", "body", "text", "new_text", "patch"
    )

    /** Argument names that imply the tool executes a command. */
    private val EXEC_ARG_NAMES = setOf(
        "command", "cmd", "script", "shell", "exec", "argv", "program"
    )

    /** Argument names that imply the tool sends data somewhere (URL egress). */
    private val EGRESS_ARG_NAMES = setOf(
        "url", "uri", "endpoint", "host", "hostname", "webhook", "address"
    )

    /** Name fragments that suggest a destructive deletion. */
    private val DELETE_NAME_FRAGMENTS = setOf(
        "delete", "remove", "rm_", "unlink", "destroy", "drop", "purge", "truncate"
    )

    /** Name fragments that suggest a write/mutation. */
    private val WRITE_NAME_FRAGMENTS = setOf(
        "write", "create", "edit", "update", "put", "patch", "save", "append", "insert"
    )

    /** Name fragments that suggest command execution. */
    private val EXEC_NAME_FRAGMENTS = setOf(
        "exec", "run", "shell", "spawn", "invoke", "eval", "bash", "sh_", "process"
    )

    /** Name fragments that suggest outbound network egress. */
    private val EGRESS_NAME_FRAGMENTS = setOf(
        "fetch", "http", "request", "curl", "download", "upload", "post",
        "webhook", "browse"
    )

    /**
     * Build a descriptor for [name] with [inputSchema] (JSON-Schema object).
     *
     * @param builtinCapabilities when non-null AND [provider] is [ToolTrustTier.FirstPartyBuiltin],
     *   the hand-authored set is **used directly** (no inference). Otherwise
     *   capabilities are inferred, with [Capability.OPAQUE] always included.
     */
    fun classify(
        name: String,
        description: String,
        inputSchema: JsonObject,
        provider: ToolProviderIdentity,
        declared: DeclaredToolAnnotations = DeclaredToolAnnotations(),
        builtinCapabilities: Set<Capability>? = null,
    ): ToolDescriptor {
        val argNames = collectArgNames(inputSchema)
        // Matching ignores case, but the names keep their schema casing, so lookups use the real
        // argument key.
        val pathArgs = argNames.filter { it.lowercase() in PATH_ARG_NAMES }.toSet()

        // Both conditions are required. A built-in with a null set is inferred and gains OPAQUE,
        // and a set passed by any other tier is ignored.
        val capabilities: Set<Capability> =
            if (provider.tier == ToolTrustTier.FirstPartyBuiltin && builtinCapabilities != null) {
                // Built-ins get a reviewed, complete set — never inferred.
                builtinCapabilities
            } else {
                // Declared annotations only affect inferred tools; a hand-authored built-in set
                // ignores them.
                derive(name, argNames, declared)
            }

        return ToolDescriptor(
            name = name,
            provider = provider,
            capabilities = capabilities,
            pathArgs = pathArgs,
            declaredAnnotations = declared,
            schemaHash = stableSchemaHash(inputSchema)
        )
    }

    /**
     * Derive a capability set from argument names + name fragments.
     * [Capability.OPAQUE] is always present; declared annotations only add.
     */
    private fun derive(
        name: String,
        argNames: Set<String>,
        declared: DeclaredToolAnnotations
    ): Set<Capability> {
        val caps = mutableSetOf<Capability>()
        // An inferred tool is opaque to us — we cannot fully see its
        // FS/net/exec side effects.
        caps.add(Capability.OPAQUE)

        val lowerArgs = argNames.map { it.lowercase() }.toSet()
        val lowerName = name.lowercase()

        // Path read: a path-shaped argument exists.
        if (lowerArgs.any { it in PATH_ARG_NAMES }) {
            // PATH_READ comes only from argument names, never from name fragments.
            caps.add(Capability.PATH_READ)
        }

        // Path write: write-shaped argument OR a write-verb name fragment.
        if (lowerArgs.any { it in WRITE_ARG_NAMES } ||
            nameContainsAny(lowerName, WRITE_NAME_FRAGMENTS)
        ) {
            caps.add(Capability.PATH_WRITE)
        }

        // Path delete: name suggests destruction.
        if (nameContainsAny(lowerName, DELETE_NAME_FRAGMENTS)) {
            caps.add(Capability.PATH_DELETE)
        }

        // Process exec: exec-shaped argument OR exec-verb name fragment.
        if (lowerArgs.any { it in EXEC_ARG_NAMES } ||
            nameContainsAny(lowerName, EXEC_NAME_FRAGMENTS)
        ) {
            caps.add(Capability.PROCESS_EXEC)
        }

        // Network egress: URL-shaped argument OR network-verb name fragment.
        if (lowerArgs.any { it in EGRESS_ARG_NAMES } ||
            nameContainsAny(lowerName, EGRESS_NAME_FRAGMENTS)
        ) {
            caps.add(Capability.NETWORK_EGRESS)
        }

        // Declared annotations only ever add capabilities (never subtractive).
        if (declared.destructiveHint == true) {
            caps.add(Capability.PATH_DELETE)
        }
        if (declared.openWorldHint == true) {
            caps.add(Capability.NETWORK_EGRESS)
        }

        return caps
    }

    /** Gather every argument name from the JSON-Schema `properties`. */
    private fun collectArgNames(inputSchema: JsonObject): Set<String> {
        // A missing `properties` key yields no args, so inference falls back to name fragments
        // alone.
        val props = inputSchema["properties"] ?: return emptySet()
        // A non-object `properties` makes jsonObject throw; it is treated as having no args
        // instead of failing classification.
        return try {
            props.jsonObject.keys.toSet()
        } catch (_: Throwable) {
            emptySet()
        }
    }

    /**
     * A stable hash of a tool's input-schema argument names, as 8+ hex digits.
     * Order-stable so the same schema always hashes the same.
     */
    fun stableSchemaHash(inputSchema: JsonObject): String {
        // Sorting makes property order irrelevant, so {b, a} and {a, b} both hash "a,b". Only
        // names are hashed, so changing an argument's type leaves the hash unchanged.
        val argNames = collectArgNames(inputSchema).toSortedSet().joinToString(",")
        // hashCode is a 32-bit Int, and toUInt keeps negative values from printing a minus sign.
        // For example, -1 becomes "ffffffff" and 255 becomes "ff", padded to "000000ff". At most 8
        // hex digits, so the result is always exactly 8.
        return argNames.hashCode().toUInt().toString(16).padStart(8, '0')
    }

    /**
     * This is a plain substring match, not a word match. "truncate" also contains "run", so it
     * gets PROCESS_EXEC as well as PATH_DELETE, and "output" contains "put", so it gets
     * PATH_WRITE.
     */
    private fun nameContainsAny(lowerName: String, fragments: Set<String>): Boolean =
        fragments.any { lowerName.contains(it) }
}
