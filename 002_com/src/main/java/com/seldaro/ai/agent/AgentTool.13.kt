package com.seldaro.ai.agent

import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.ProcessRunner
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

sealed class AgentTool {
    abstract val name: String
    abstract val description: String
    abstract fun inputSchema(): JsonObject
    abstract val requiresApproval: Boolean

    /** Wall-clock deadline (ms) for this tool's `execute`, or null (default) for no timeout. */
    open val timeoutMs: Long? = null

    abstract suspend fun execute(args: JsonObject): String

    /**
     * RunCommand runs a shell command (`bash -c <command>`) via the platform [ProcessRunner].
     * It always requires user approval.
     *
     * Output (stdout and stderr, separately) is capped at [MAX_STREAM_CHARS] so a runaway build
     * log cannot flood the conversation.
     */
    public class RunCommand(
        private val processRunner: ProcessRunner,
    ) : AgentTool() {
        override val name = "run_command"
        override val description =
            "Run a terminal command. Requires user approval. Returns stdout and stderr. " +
                "Allowed up to 30 minutes for long-running builds (e.g. `./gradlew build`, `./gradlew test`)."
        override val requiresApproval = true

        // 30 minutes, so long-running builds can finish.
        override val timeoutMs: Long = 30 * 60_000L

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("command") { put("type", "string"); put("description", "Shell command to execute") }
                putJsonObject("working_directory") { put("type", "string"); put("description", "Working directory for the command") }
            }
            putJsonArray("required") { add("command") }
        }

        override suspend fun execute(args: JsonObject): String {
            val command = args.stringOrNull("command") ?: return "Error: 'command' required"
            val workingDir = args.stringOrNull("working_directory")
            return try {
                if (!processRunner.isSupported()) {
                    // This returns from `execute` itself, skipping the output formatting below.
                    return "Error: command execution is not supported on this platform"
                }
                // The whole command goes to bash as one argument, so pipes, `&&` and redirects are
                // interpreted by the shell. A null working directory is passed through unchanged.
                val result = processRunner.execute(listOf("bash", "-c", command), workingDir)
                buildString {
                    if (result.stdout.isNotEmpty()) {
                        append(capOutput(result.stdout))
                    }
                    if (result.stderr.isNotEmpty()) {
                        appendLine("\n[stderr]")
                        append(capOutput(result.stderr))
                    }
                    // The exit code is always appended, even when both streams are empty, so the
                    // result is never blank.
                    appendLine("\n[exit code: ${result.exitCode}]")
                }
            } catch (e: CancellationException) {
                // Cancellation, including the `timeoutMs` deadline, must keep propagating; without
                // this rethrow the catch below would turn it into an ordinary error string.
                throw e
            } catch (e: Exception) {
                "Error running command: ${e.message}"
            }
        }

        private fun capOutput(text: String): String {
            if (text.length <= MAX_STREAM_CHARS) return text
            // The marker is added after the cut, so a capped stream slightly exceeds the cap. For
            // example, 150,000 characters become the first 100,000 plus the marker line.
            return text.take(MAX_STREAM_CHARS) + "\n... [truncated at ${MAX_STREAM_CHARS} characters]"
        }

        private companion object {
            /**
             * Hard cap on how many characters of a stdout/stderr stream a single shell command's
             * result may surface to the model (a long build/test log can run to megabytes and would
             * blow the context window). Anything past this point is dropped before it is returned.
             */
            const val MAX_STREAM_CHARS = 100_000
        }
    }

    /**
     * SearchInFile searches a single file for a substring and returns up to 50 matching lines
     * with line numbers. Read-only (no approval); `..` traversal in the path is rejected.
     */
    public class SearchInFile(
        private val fileSystem: FileSystem,
    ) : AgentTool() {
        override val name = "search_in_file"
        override val description = "Search for a pattern (substring or simple glob) within a specific file. Returns matching lines with line numbers."
        override val requiresApproval = false
        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") { put("type", "string"); put("description", "Path to the file to search") }
                putJsonObject("pattern") { put("type", "string"); put("description", "Substring (or simple glob with * wildcards) to search for") }
                putJsonObject("case_sensitive") { put("type", "boolean"); put("description", "Whether the search is case-sensitive. Default: false") }
            }
            putJsonArray("required") { add("path"); add("pattern") }
        }

        override suspend fun execute(args: JsonObject): String {
            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            val safePath = validateReadablePath(path)
                ?: return "Error: Path '$path' is not allowed (`..` traversal rejected)"
            val pattern = args.stringOrNull("pattern") ?: return "Error: 'pattern' required"
            // An absent or non-boolean `case_sensitive` falls back to a case-insensitive search.
            val caseSensitive = (args["case_sensitive"] as? JsonPrimitive)?.booleanOrNull ?: false

            val content = fileSystem.readFile(safePath) ?: return "Error: could not read file at $safePath"
            // Case-insensitive search compares lowercased text.
            val needle = if (caseSensitive) pattern else pattern.lowercase(Locale.ROOT)

            // Line numbers are 1-based. Only the first 50 matching lines are kept, so later
            // matches are silently dropped.
            val matches = content.lines().mapIndexed { idx, line -> idx + 1 to line }
                .filter { (_, line) ->
                    val haystack = if (caseSensitive) line else line.lowercase(Locale.ROOT)
                    // `Locale.ROOT` keeps lowercasing independent of the default locale. An empty
                    // pattern matches every line, so it returns the file's first 50 lines.
                    haystack.contains(needle)
                }
                .take(50)

            if (matches.isEmpty()) return "No matches for \"$pattern\" in $safePath"
            return buildString {
                // The count is of matches shown, at most 50, not the total in the file.
                appendLine("Matches for \"$pattern\" in $safePath (${matches.size} shown):")
                appendLine("-".repeat(60))
                matches.forEach { (lineNum, line) ->
                    appendLine("L$lineNum: $line")
                }
            }
        }
    }
}
