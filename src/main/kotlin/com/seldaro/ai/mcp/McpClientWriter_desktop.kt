package com.seldaro.ai.mcp

import com.seldaro.ai.platform.Logger
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

private const val TAG = "McpClientWriter"

@OptIn(ExperimentalSerializationApi::class)
private val PrettyJson = Json {
    prettyPrint = true
    prettyPrintIndent = "  "
    encodeDefaults = true
}

// Client settings files (Zed's, for one) may hold comments and trailing commas, so they are read
// leniently rather than taken as invalid and overwritten; the comments themselves are not kept.
@OptIn(ExperimentalSerializationApi::class)
private val SettingsJson = Json {
    allowComments = true
    allowTrailingComma = true
}

internal fun currentOs(): OsId {
    // A missing os.name property yields OTHER rather than throwing.
    val raw = System.getProperty("os.name")?.lowercase() ?: return OsId.OTHER
    // Order matters: "darwin" contains "win", so the macOS check must run before the Windows
    // check.
    return when {
        "mac" in raw || "darwin" in raw -> OsId.MACOS
        "win" in raw -> OsId.WINDOWS
        "nux" in raw || "nix" in raw || "bsd" in raw -> OsId.LINUX
        else -> OsId.OTHER
    }
}

/**
 * Pick the JSON parent key for a given merge strategy. The two
 * shapes the writer cares about:
 *
 *   - "mcpServers"      — every strategy except Zed
 *   - "context_servers" — Zed's settings.json
 */
internal fun parentKeyFor(strategy: McpMergeStrategy): String = when (strategy) {
    McpMergeStrategy.ZED_SHAPE -> "context_servers"
    else -> "mcpServers"
}

internal fun parseAsObjectOrEmpty(text: String?): JsonObject {
    // Null, empty or whitespace-only text starts the merge from an empty object.
    if (text.isNullOrBlank()) return JsonObject(emptyMap())
    return try {
        val parsed = SettingsJson.parseToJsonElement(text)
        // A valid top-level array or primitive is also treated as an empty object.
        parsed as? JsonObject ?: JsonObject(emptyMap())
    } catch (t: Throwable) {
        Logger.w(TAG, "Existing config was not valid JSON; treating as empty", t)
        JsonObject(emptyMap())
    }
}

/**
 * Resolve a path with env-variable placeholders. Recognised:
 *   - `~` or `~/`     → user.home, falling back to $HOME
 *   - `%APPDATA%`     → $APPDATA, falls back to ~/.config
 *   - `%USERPROFILE%` → $USERPROFILE, falling back to user.home / $HOME
 *
 * Each substitution fails noisily (throw) if the variable is missing
 * rather than silently writing to the literal string — that would be
 * a much harder bug to debug after the fact.
 */
internal fun expandPath(raw: String): Path {
    var s = raw
    // Only a leading "~" alone or "~/" is expanded; "~name" and a "~" later in the path stay
    // literal.
    if (s.startsWith("~/") || s == "~") {
        val home = System.getProperty("user.home") ?: System.getenv("HOME")
            ?: error("Cannot expand '~': user.home / HOME not set")
        // For example, "~/x" with home "/home/a" becomes "/home/a/x".
        s = home + s.removePrefix("~")
    }
    // Runs after "~" expansion, and replace() substitutes every occurrence, not just the first.
    if ("%APPDATA%" in s) {
        val appdata = System.getenv("APPDATA") ?: run {
            // On non-Windows hosts, fall back to ~/.config so a Windows
            // path still resolves somewhere under the user's home.
            val home = System.getProperty("user.home") ?: System.getenv("HOME")
            home?.let { "$it/.config" }
                ?: error("Cannot expand %APPDATA%: not set and HOME unavailable")
        }
        s = s.replace("%APPDATA%", appdata)
    }
    if ("%USERPROFILE%" in s) {
        val home = System.getenv("USERPROFILE") ?: System.getProperty("user.home")
            ?: System.getenv("HOME") ?: error("Cannot expand %USERPROFILE%: not set")
        s = s.replace("%USERPROFILE%", home)
    }
    return Paths.get(s)
}

internal fun unifiedDiff(oldText: String, newText: String): String {
    // Identical texts give an empty string.
    if (oldText == newText) return ""
    val oldLines = oldText.split('\n')
    val newLines = newText.split('\n')
    // Minimal hunk-less representation: lines only in the old text are
    // prefixed by `- `, lines only in the new text by `+ `. Lines are
    // matched by multiset count, not by position.
    val sb = StringBuilder()
    val removedSet = HashMap<String, Int>()
    // Each old line uses up one matching new line. For example, old "a\nb\nb" and new "b\nc" give
    // "- a", "- b", "+ c".
    for (l in newLines) removedSet[l] = (removedSet[l] ?: 0) + 1
    for (l in oldLines) {
        val c = removedSet[l] ?: 0
        if (c > 0) removedSet[l] = c - 1 else sb.append("- ").append(l).append('\n')
    }
    val addedSet = HashMap<String, Int>()
    for (l in oldLines) addedSet[l] = (addedSet[l] ?: 0) + 1
    for (l in newLines) {
        val c = addedSet[l] ?: 0
        // All "+" lines follow all "-" lines, so the output does not interleave them by position.
        if (c > 0) addedSet[l] = c - 1 else sb.append("+ ").append(l).append('\n')
    }
    return sb.toString().trimEnd('\n')
}

/**
 * Deep-merges the Seldaro AI entry into a client's MCP config file: every other key of the file
 * and every other server under the parent key stays as it was.
 */
class McpClientWriter {
    /** Writes [entry] under `<parent key>/seldaro-ai` of [profile]'s config for this OS; the path on success. */
    fun write(profile: McpClientProfile, entry: JsonObject): Result<Path> = runCatching {
        val raw = profile.configPathByOs[currentOs()] ?: error("${profile.displayName} has no config file on this OS")
        val path = expandPath(raw)
        val existing = parseAsObjectOrEmpty(path.toFile().takeIf { it.exists() }?.readText())
        val parentKey = parentKeyFor(profile.mergeStrategy)
        val parent = existing[parentKey] as? JsonObject ?: JsonObject(emptyMap())
        val merged = JsonObject(existing + (parentKey to JsonObject(parent + (McpClientProfiles.ENTRY_KEY to entry))))
        path.parent?.toFile()?.mkdirs()
        path.toFile().writeText(PrettyJson.encodeToString(JsonObject.serializer(), merged))
        Logger.i(TAG, "Wrote ${McpClientProfiles.ENTRY_KEY} into $path")
        path
    }
}
