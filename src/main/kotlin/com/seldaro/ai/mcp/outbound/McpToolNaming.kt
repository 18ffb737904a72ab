package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.util.sha256Hex

/**
 * The mapping between a remote tool's wire name and the model-facing name it is published under.
 *
 * ### Format
 * ```
 * mcp__<namespace>__<wireName>
 * ```
 * The namespace is validated against [McpNamespace], so [namespaceOf] can split on the **first**
 * [SEPARATOR] after the prefix even when the wire name itself contains `__`.
 *
 * ### The 64-character ceiling
 * A name longer than [MAX_NAME_LENGTH] is cut and given `_` plus an 8-hex-char SHA-256 digest of
 * the full name, so the result is exactly [MAX_NAME_LENGTH] characters long.
 */
class McpToolNaming(val namespace: String) {

    init {
        require(McpNamespace.isValid(namespace)) {
            "Namespace '$namespace' does not match ${McpNamespace.PATTERN.pattern}. " +
                "An unvalidated namespace can be crafted to parse back as a different one."
        }
    }

    /** wire name → published name. */
    private val forward = LinkedHashMap<String, String>()

    /** published name → wire name. */
    private val reverse = LinkedHashMap<String, String>()

    /** Publishes [wireName], returning the name the agent layer will see. Idempotent per name. */
    fun publish(wireName: String): String {
        // Returning the cached name keeps forward and reverse in step and avoids rehashing a long
        // name.
        forward[wireName]?.let { return it }
        val full = "$PREFIX$namespace$SEPARATOR$wireName"
        val published = if (full.length <= MAX_NAME_LENGTH) full else truncateWithDigest(full)
        forward[wireName] = published
        reverse[published] = wireName
        return published
    }

    /** Reverses [publish]. Returns null for a name this instance never issued. */
    fun resolve(publishedName: String): String? = reverse[publishedName]

    /** Every name this instance has published. */
    fun publishedNames(): Set<String> = reverse.keys.toSet()

    private fun truncateWithDigest(full: String): String {
        // The digest covers the whole name. Two names that share the kept prefix still differ
        // unless their first 8 hex digits collide.
        val digest = sha256Hex(full).take(DIGEST_LENGTH)
        // Room left for the "_" separator and the digest.
        val keep = MAX_NAME_LENGTH - 1 - DIGEST_LENGTH
        // A 70-character full name keeps its first 55 characters, then "_" and the 8-hex digest,
        // giving exactly 64.
        return full.take(keep) + "_" + digest
    }

    companion object {
        const val PREFIX = "mcp__"

        const val SEPARATOR = "__"

        const val MAX_NAME_LENGTH = 64

        /** Hex characters of SHA-256 appended to a truncated name. */
        private const val DIGEST_LENGTH = 8

        /** True if [name] is shaped like a remote tool. Cheap; does not imply it resolves. */
        fun isRemote(name: String): Boolean = name.startsWith(PREFIX)

        /**
         * The namespace embedded in a published name, or null if [publishedName] is not a
         * well-formed remote name. The namespace is the part before the first `__` after the
         * prefix, and is re-validated against [McpNamespace].
         */
        fun namespaceOf(publishedName: String): String? {
            if (!isRemote(publishedName)) return null
            val rest = publishedName.removePrefix(PREFIX)
            val end = rest.indexOf(SEPARATOR)
            // A value of -1 means no separator. A value of 0 means an empty namespace, as in
            // "mcp____x". Both are rejected.
            if (end <= 0) return null
            // Re-validation rejects text that is shaped like a namespace but could not have come
            // from a valid instance.
            return rest.take(end).takeIf { McpNamespace.isValid(it) }
        }
    }
}
