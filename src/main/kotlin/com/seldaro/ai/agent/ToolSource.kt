/*
 * Registry contributors supply tools. seed must avoid I/O, and list defaults to seed unless it is
 * overridden.
 */
package com.seldaro.ai.agent

/** One contributor of [CanonicalTool]s to the [ToolProviderRegistry]; higher [priority] wins a name. */
interface ToolSource {
    val id: String
    val priority: Int

    /** The tools known without any I/O. */
    fun seed(): List<CanonicalTool>

    /** The current tools; a failure falls back to [seed]. */
    suspend fun list(): List<CanonicalTool> = seed()
}
