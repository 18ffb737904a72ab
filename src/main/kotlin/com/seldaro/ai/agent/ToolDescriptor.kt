package com.seldaro.ai.agent

/**
 * Describes a tool by what it can do rather than by its name.
 *
 * Immutable. Built by [ToolClassifier].
 */
data class ToolDescriptor(
    /** The wire-level tool name (`read_file`, `filesystem__read_file`, …). */
    val name: String,

    /** Where the tool comes from. */
    val provider: ToolProviderIdentity,

    /** What the tool can do; contains [Capability.OPAQUE] when inferred. */
    val capabilities: Set<Capability>,

    /** Which argument names are file paths. */
    val pathArgs: Set<String> = emptySet(),

    /** Optional declared annotations — only ever add capabilities. */
    val declaredAnnotations: DeclaredToolAnnotations = DeclaredToolAnnotations(),

    /** A stable hash of the input schema's argument names. */
    val schemaHash: String = ""
) {
    /** True when [capabilities] contains [Capability.OPAQUE]. */
    val isOpaque: Boolean get() = Capability.OPAQUE in capabilities
}
