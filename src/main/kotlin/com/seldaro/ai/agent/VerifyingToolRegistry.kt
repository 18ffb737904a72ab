package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.platform.FileSystem
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Decorator over [ToolRegistry] that checks any file the agent writes or
 * edits with [SelfVerifier].
 *
 * After the inner registry finishes executing `write_file` or `edit_file`
 * without an error, this wrapper runs [SelfVerifier] on the file path. The
 * resulting summary is either handed to [emitVerifyMessage] or appended to
 * the tool result.
 */
class VerifyingToolRegistry(
    internal val delegate: ToolRegistry,
    private val selfVerifier: SelfVerifier?,
    private val verifyFs: FileSystem?,
    private val stagedReader: (suspend (String) -> String?)?,
    private val activeAgent: AgentDefinition?,
    private val emitVerifyMessage: (suspend (toolFor: String, summary: String) -> Unit)?,
) : ToolRegistry {

    override fun toolDefinitions(): List<ToolDefinition> = delegate.toolDefinitions()

    override fun descriptor(toolName: String): ToolDescriptor? = delegate.descriptor(toolName)

    override fun requiresApproval(toolName: String): Boolean =
        delegate.requiresApproval(toolName)

    override suspend fun execute(name: String, arguments: JsonObject): String {
        val report = delegate.execute(name, arguments)
        // Failed tool calls skip verification and return the delegate's report unchanged.
        if (report.startsWith("Error:")) return report
        val summary = maybeVerify(name, arguments) ?: return report
        // With a message sink the summary goes there and the result stays
        // untouched; otherwise the summary is appended to the result.
        if (emitVerifyMessage != null) {
            emitVerifyMessage.invoke(name, summary)
            return report
        }
        return "$report\n\n$summary"
    }

    private suspend fun maybeVerify(toolName: String, arguments: JsonObject): String? {
        // Respect agent-level opt-out.
        val agentOptedOut = activeAgent?.verification?.selfVerify == false
        if (agentOptedOut) return null
        val v = selfVerifier ?: return null
        val fs = verifyFs ?: return null
        // Tool names match case-insensitively.
        if (toolName.lowercase() !in setOf("write_file", "edit_file")) return null
        // The first present key wins; a non-primitive or blank value skips verification.
        val pathElement = arguments["path"]
            ?: arguments["file_path"]
            ?: arguments["filename"]
            ?: return null
        val path = (pathElement as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() } ?: return null
        return try {
            // Staged content wins over disk; if both give null, verification is skipped.
            val content = stagedReader?.invoke(path) ?: fs.readFile(path) ?: return null
            val result = v.verify(path, content)
            v.summarise(result)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }
}
