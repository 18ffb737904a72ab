/*
 * Builds an AIClientStatus for each known AI client by probing the local disk on the IO
 * dispatcher. Both detectAll and detect funnel into probe. It looks up the client's profile,
 * resolves and checks the config path, and checks a per-OS list of install locations. It then
 * reads the config so the profile's merge strategy can look for a Seldaro entry, and sniffs a
 * version from a package manifest. Most path expansions, existence checks and reads are wrapped in
 * runCatching, so a failure turns into false or null rather than an exception. The class keeps no
 * state between calls.
 */
package com.seldaro.ai.integrations

import com.seldaro.ai.mcp.OsId
import com.seldaro.ai.mcp.currentOs
import com.seldaro.ai.mcp.expandPath
import com.seldaro.ai.platform.Logger
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Production [AIClientDetector] for Desktop JVM. Reads each [com.seldaro.ai.mcp.McpClientProfile]'s
 * `configPathByOs[currentOs()]`, expands the path, and:
 *  - reports [AIClientStatus.installed] when EITHER the querying client's config file
 *    exists OR its known install directory/app bundle is present on disk;
 *  - reports [AIClientStatus.seldaroRegistered] when the config file exists and its merge strategy
 *    finds a Seldaro entry in it.
 *
 * No subprocess. No network.
 *
 * `configPath` is `null` when no config path could be resolved for the current OS; `version`
 * is a best-effort grep against the `package.json` of VS Code and Cursor on macOS. Other
 * clients return `null`.
 */
internal class DesktopAIClientDetector : AIClientDetector {

    /**
     * Probes clients one after another inside a single IO-dispatched block, so the returned list
     * follows the order of AIClient.all.
     */
    override suspend fun detectAll(): List<AIClientStatus> = withContext(Dispatchers.IO) {
        AIClient.all.map { probe(it) }
    }

    override suspend fun detect(client: AIClient): AIClientStatus =
        withContext(Dispatchers.IO) { probe(client) }

    private fun probe(client: AIClient): AIClientStatus {
        val profile = client.profile()
        if (profile == null) {
            // Treat missing-profile as "unknown install state".
            Logger.w(TAG, "No McpClientProfile for ${client.id}; treating as unknown.")
            return AIClientStatus(
                client = client,
                installed = false,
                configPath = null,
                seldaroRegistered = false,
                version = null,
            )
        }

        // A profile with no entry for the current OS leaves rawPath null, which flows through to
        // configPath = null and configExists = false.
        val rawPath = profile.configPathByOs[currentOs()]
        val resolvedConfig: Path? = rawPath?.let {
            // An expansion failure is logged and becomes a null path instead of aborting the
            // probe.
            runCatching { expandPath(it) }
                .onFailure { t -> Logger.w(TAG, "Failed to expand path '$rawPath' for ${client.id}", t) }
                .getOrNull()
        }
        val configExists = resolvedConfig?.let {
            // An exception from Files.exists counts as "not present".
            runCatching { Files.exists(it) }.getOrDefault(false)
        } ?: false

        val installDirExists = installDirExistsFor(client)
        // Either signal is enough. For example, a config file with no app bundle still gives
        // installed = true, and an app bundle with no config gives installed = true but registered
        // = false.
        val installed = configExists || installDirExists

        // The compiler cannot infer from configExists that resolvedConfig is non-null, so the null
        // check lets it smart-cast to Path for Files.readString.
        val registered = if (configExists && resolvedConfig != null) {
            // A read failure yields null content and therefore registered = false, even though
            // installed stays true.
            val content = runCatching { Files.readString(resolvedConfig) }.getOrNull()
            content?.let { hasSeldaroEntry(it, client) } ?: false
        } else false

        // The version is sniffed independently of installed and config state, so it depends only
        // on whether a manifest file can be read.
        val version = sniffVersion(client)

        return AIClientStatus(
            client = client,
            installed = installed,
            configPath = resolvedConfig?.toAbsolutePath()?.toString(),
            seldaroRegistered = registered,
            version = version,
        )
    }

    /**
     * Best-effort per-OS install-directory check. We don't pretend to find every install
     * location.
     */
    private fun installDirExistsFor(client: AIClient): Boolean {
        // Without a home directory from either the system property or HOME, no candidate paths can
        // be built and the check reports false.
        val home = System.getProperty("user.home") ?: System.getenv("HOME") ?: return false
        val os = currentOs()
        val candidates: List<String> = when (client) {
            AIClient.ClaudeDesktop -> when (os) {
                OsId.MACOS -> listOf(
                    "/Applications/Claude.app",
                    "$home/Applications/Claude.app",
                )
                OsId.WINDOWS -> {
                    // When LOCALAPPDATA is unset it falls back to home/AppData/Local, so both
                    // entries in the list name the same directory.
                    val localAppData = System.getenv("LOCALAPPDATA") ?: "$home/AppData/Local"
                    listOf(
                        "$localAppData/AnthropicClaude",
                        "$home/AppData/Local/AnthropicClaude",
                    )
                }
                OsId.LINUX -> listOf("$home/.config/Claude")
                // OTHER yields an empty list, which makes the final any() return false.
                OsId.OTHER -> emptyList()
            }
            AIClient.Cursor -> when (os) {
                OsId.MACOS -> listOf(
                    "/Applications/Cursor.app",
                    "$home/Applications/Cursor.app",
                )
                OsId.WINDOWS -> {
                    val localAppData = System.getenv("LOCALAPPDATA") ?: "$home/AppData/Local"
                    listOf(
                        "$localAppData/Programs/cursor",
                        "$home/AppData/Local/Programs/cursor",
                    )
                }
                OsId.LINUX -> listOf(
                    "$home/.cursor",
                    "/opt/Cursor",
                    "/usr/share/cursor",
                )
                OsId.OTHER -> emptyList()
            }
            AIClient.VSCode -> when (os) {
                OsId.MACOS -> listOf(
                    "/Applications/Visual Studio Code.app",
                    "$home/Applications/Visual Studio Code.app",
                    "$home/Library/Application Support/Code",
                )
                OsId.WINDOWS -> {
                    val localAppData = System.getenv("LOCALAPPDATA") ?: "$home/AppData/Local"
                    val appdata = System.getenv("APPDATA") ?: "$home/AppData/Roaming"
                    listOf(
                        "$localAppData/Programs/Microsoft VS Code",
                        "$appdata/Code",
                    )
                }
                OsId.LINUX -> listOf(
                    "$home/.config/Code",
                    "/usr/share/code",
                    "/snap/code",
                )
                OsId.OTHER -> emptyList()
            }
            AIClient.Zed -> when (os) {
                OsId.MACOS -> listOf(
                    "/Applications/Zed.app",
                    "$home/Applications/Zed.app",
                    "$home/.config/zed",
                )
                OsId.LINUX -> listOf(
                    "$home/.config/zed",
                    "$home/.local/share/zed",
                )
                OsId.WINDOWS -> emptyList()
                OsId.OTHER -> emptyList()
            }
            AIClient.Windsurf -> when (os) {
                OsId.MACOS -> listOf(
                    "/Applications/Windsurf.app",
                    "$home/Applications/Windsurf.app",
                    "$home/.codeium/windsurf",
                )
                OsId.WINDOWS -> {
                    val localAppData = System.getenv("LOCALAPPDATA") ?: "$home/AppData/Local"
                    listOf(
                        "$localAppData/Programs/Windsurf",
                        "$home/.codeium/windsurf",
                    )
                }
                OsId.LINUX -> listOf(
                    "$home/.codeium/windsurf",
                    "/opt/Windsurf",
                )
                OsId.OTHER -> emptyList()
            }
        }
        // Returns true on the first candidate that exists. An exception from File.exists is
        // treated as absent, and an empty candidate list gives false.
        return candidates.any { runCatching { java.io.File(it).exists() }.getOrDefault(false) }
    }

    /**
     * Cheap "is Seldaro registered here?" check, delegated to the client's merge strategy.
     */
    private fun hasSeldaroEntry(content: String, client: AIClient): Boolean {
        // Looks the profile up again rather than receiving it from probe. A null profile here
        // means "not registered".
        val profile = client.profile() ?: return false
        val merge = profile.mergeStrategy
        return isSeldaroRegisteredIn(content, merge)
    }

    /**
     * Best-effort app-version sniff for clients that ship a package manifest with a version
     * field. Returns null when no version is reachable cheaply.
     */
    private fun sniffVersion(client: AIClient): String? {
        // Only fixed /Applications manifest paths are tried, so a per-user install under
        // home/Applications gets no version.
        val candidates: List<String> = when (client) {
            AIClient.VSCode -> when (currentOs()) {
                OsId.MACOS -> listOf(
                    "/Applications/Visual Studio Code.app/Contents/Resources/app/package.json",
                )
                else -> emptyList()
            }
            AIClient.Cursor -> when (currentOs()) {
                OsId.MACOS -> listOf(
                    "/Applications/Cursor.app/Contents/Resources/app/package.json",
                )
                else -> emptyList()
            }
            else -> emptyList()
        }
        for (p in candidates) {
            val f = java.io.File(p)
            // A missing manifest or a failed read skips to the next candidate.
            if (!f.exists()) continue
            val text = runCatching { f.readText() }.getOrNull() ?: continue
            // Cheap regex for `"version": "x.y.z"` — first match wins.
            val re = Regex("""\"version\"\s*:\s*\"([^\"]+)\"""")
            // find scans from the start of the text and returns the earliest "version" key,
            // regardless of nesting. For example, text containing "version": "1.90.0" gives group
            // 1 = 1.90.0.
            val m = re.find(text)
            val v = m?.groupValues?.getOrNull(1)
            // A whitespace-only captured value is treated as no match, and the loop moves on to
            // the next candidate.
            if (!v.isNullOrBlank()) return v
        }
        return null
    }

    private companion object {
        /**
         * Log tag shared by both warnings in this class.
         */
        private const val TAG = "AIClientDetector"
    }
}
