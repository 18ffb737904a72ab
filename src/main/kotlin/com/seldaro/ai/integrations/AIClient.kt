/*
 * Lists the AI clients the app knows, each tied by id to an MCP config profile, and declares the
 * detector that reports per-client install and registration state as AIClientStatus; the factory
 * supplies the desktop detector.
 */
package com.seldaro.ai.integrations

import com.seldaro.ai.mcp.McpClientId
import com.seldaro.ai.mcp.McpClientProfile
import com.seldaro.ai.mcp.McpClientProfiles

/** The AI clients the Integrations screen detects and can register Seldaro AI with. */
enum class AIClient(val id: String, val displayName: String, private val profileId: McpClientId?) {
    ClaudeDesktop("claude-desktop", "Claude Desktop", McpClientId.CLAUDE_DESKTOP),
    Cursor("cursor", "Cursor", McpClientId.CURSOR),
    /**
     * With no profile id, profile() is null for VS Code, so the config writer answers
     * UnsupportedOnPlatform for it.
     */
    VSCode("vscode", "VS Code", null),
    Zed("zed", "Zed", McpClientId.ZED),
    Windsurf("windsurf", "Windsurf", McpClientId.WINDSURF);

    /** The client's MCP config profile; null when no config file shape is known for it. */
    fun profile(): McpClientProfile? = profileId?.let { id -> McpClientProfiles.all.firstOrNull { it.id == id } }

    companion object {
        val all: List<AIClient> = entries
    }
}

/** What detection found for one [client]. */
data class AIClientStatus(
    val client: AIClient,
    val installed: Boolean,
    val configPath: String?,
    val seldaroRegistered: Boolean,
    val version: String?,
)

/** Finds which AI clients are installed and whether Seldaro AI is registered in them. */
interface AIClientDetector {
    suspend fun detectAll(): List<AIClientStatus>
    suspend fun detect(client: AIClient): AIClientStatus
}

fun createAIClientDetector(): AIClientDetector = DesktopAIClientDetector()
