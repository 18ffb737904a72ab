/*
 * Runs the headless agent inside the CLI process. It validates the command's options, builds a
 * HeadlessConfig, runs runHeadless on the IO dispatcher, and maps the exit code to a JSON summary
 * or a CliFailure. Every input check throws a bad_usage failure before the run starts, so a
 * refused command line never starts an agent. Only EXIT_OK returns a value, and any code not
 * matched explicitly is reported as an agent error.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.agent.EXIT_AGENT_ERROR
import com.seldaro.ai.agent.EXIT_BAD_USAGE
import com.seldaro.ai.agent.EXIT_OK
import com.seldaro.ai.agent.EXIT_VERIFICATION_FAILED
import com.seldaro.ai.agent.HeadlessConfig
import com.seldaro.ai.agent.runHeadless
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * `agent run` in-process: the headless agent's run on this process's graph, with the same flags,
 * outputs (`transcript.json`, `patch.diff`, `verification.json`, `repair.json` in `--output-dir`)
 * and outcomes (verification failed → exit 2, agent error → exit 3).
 */
internal suspend fun agentRun(scope: EmbeddedCommandScope): JsonElement {
    val inv = scope.invocation
    val prompt = inv.option("prompt")
    val promptFile = inv.option("prompt-file")
    // The comparison is true when both are given or neither is, so exactly one must be present.
    if ((prompt == null) == (promptFile == null)) {
        throw CliFailure(CliError("bad_usage", "`agent run` takes exactly one of --prompt <text> or --prompt-file <path>."))
    }
    // --prompt is used as typed. --prompt-file is read only when the path is a regular file. A
    // missing file, a directory and blank contents all end in the same bad_usage error. The !!
    // holds because the check above leaves promptFile set whenever prompt is null.
    val promptText = (prompt ?: File(promptFile!!).takeIf { it.isFile }?.readText())?.takeIf { it.isNotBlank() }
        ?: throw CliFailure(CliError("bad_usage", if (prompt != null) "--prompt is blank." else "Cannot read a prompt from --prompt-file $promptFile."))
    // A relative path resolves against the working directory and is normalized, so 'a/../b'
    // becomes '<cwd>/b'. That absolute path goes into the config and the JSON.
    val repo = File(inv.optionOrDefault("repo") ?: ".").absoluteFile.normalize()
    if (!repo.isDirectory) throw CliFailure(CliError("bad_usage", "--repo is not a directory: ${repo.path}"))
    val model = inv.option("model")?.takeIf { it.isNotBlank() } ?: throw CliFailure(missingArg("--model"))
    val outputDir = inv.option("output-dir")?.takeIf { it.isNotBlank() } ?: throw CliFailure(missingArg("--output-dir"))
    // A null from intOption and a value of 0 or less fail alike. --max-repair-attempts below also
    // accepts 0.
    val maxToolCalls = inv.intOption("max-tool-calls")?.takeIf { it > 0 }
        ?: throw CliFailure(CliError("bad_usage", "--max-tool-calls must be 1 or more."))
    val maxRepairs = inv.intOption("max-repair-attempts")?.takeIf { it >= 0 }
        ?: throw CliFailure(CliError("bad_usage", "--max-repair-attempts must be 0 or more."))
    // The config keeps the raw --prompt and --prompt-file. The resolved prompt text goes to
    // runHeadless separately. --no-index copies the config with indexTimeoutMinutes set to 0.
    val config = HeadlessConfig(
        prompt = prompt,
        promptFile = promptFile,
        repo = repo.path,
        model = model,
        provider = inv.option("provider")?.takeIf { it.isNotBlank() },
        outputDir = outputDir,
        autoApprove = inv.flag("auto-approve"),
        maxToolCalls = maxToolCalls,
        maxRepairAttempts = maxRepairs,
        agent = inv.option("agent")?.takeIf { it.isNotBlank() },
    ).let { if (inv.flag("no-index")) it.copy(indexTimeoutMinutes = 0) else it }
    // The run blocks its thread (it waits on the policy and the loop), so it runs off the caller's.
    val exit = withContext(Dispatchers.IO) { runHeadless(config, promptText, repo.path) }
    // The directory is made absolute only for reporting; the config keeps the path as typed.
    val out = File(outputDir).absoluteFile
    return when (exit) {
        EXIT_OK -> buildJsonObject {
            put("repo", repo.path)
            put("output_dir", out.path)
            // Only the directory's top-level names are listed, sorted. A directory that does not
            // exist or cannot be read gives an empty array.
            putJsonArray("artifacts") { out.list()?.sorted()?.forEach { add(it) } }
        }
        // The message quotes the requested number of repair attempts, not a count reported by the
        // run.
        EXIT_VERIFICATION_FAILED -> throw CliFailure(CliError(
            CODE_VERIFICATION_FAILED,
            "The run's edits did not verify after $maxRepairs repair attempt(s).",
            "See verification.json and repair.json in ${out.path}.",
        ))
        EXIT_BAD_USAGE -> throw CliFailure(CliError(
            "bad_usage",
            "The run was refused (unknown provider or agent, or org policy); the reason is printed above.",
        ))
        else -> throw CliFailure(CliError(
            CODE_AGENT_ERROR,
            "The agent run ended with an error (exit $EXIT_AGENT_ERROR); the reason is printed above.",
            "Check the provider (`seldaro provider list`) and the model id.",
        ))
    }
}
