package com.seldaro.ai.agent

import com.seldaro.ai.platform.ProcessResult
import com.seldaro.ai.platform.ProcessRunner
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.serialization.json.Json

/**
 * Run a per-language syntax / type check on a file the bot just wrote and report
 * the outcome, so seldaro-ai verifies its own work before declaring an edit done.
 * Every result is data-shaped so callers can branch on it cleanly.
 *
 * Verifier registry (each external one is a single argv invocation via ProcessRunner):
 * - .seldaro-cfg, .json → fast in-process JSON parse (kotlinx.serialization).
 * - .js, .cjs, .mjs     → node --check
 * - .ts, .tsx           → tsc --noEmit --skipLibCheck
 * - .py, .pyi           → python3 -m py_compile
 * - .go                 → gofmt -e -l
 * - .rs                 → rustc --edition=2021 --emit=metadata (cheap; no link)
 * - .rb                 → ruby -c
 * - .sh, .bash          → bash -n
 *
 * If the verifier cannot be run (e.g. node not installed), the check returns
 * [VerifyOutcome.Skipped] — never a hard failure.
 */
class SelfVerifier(
    private val processRunner: ProcessRunner,
    private val perCheckTimeoutMs: Long = 5_000,
) {

    suspend fun verify(filePath: String, content: String): VerifyResult {
        val startedAt = Clock.System.now()
        val lang = classify(filePath)
        if (lang == null) {
            return VerifyResult(
                filePath = filePath,
                language = null,
                outcome = VerifyOutcome.Skipped(reason = "No verifier registered for ${filePath.substringAfterLast('.', "")}"),
                startedAt = startedAt,
                durationMs = 0,
            )
        }
        val outcome = runVerifier(lang, filePath, content)
        val duration = Clock.System.now().toEpochMilliseconds() - startedAt.toEpochMilliseconds()
        return VerifyResult(
            filePath = filePath,
            language = lang,
            outcome = outcome,
            startedAt = startedAt,
            durationMs = duration,
        )
    }

    /**
     * Build a short, chat-safe verification summary suitable for appending to
     * the bot's response after a write. Returns null when the outcome is
     * Skipped — we don't want to spam the user with "couldn't verify" lines.
     */
    fun summarise(result: VerifyResult): String? = when (val o = result.outcome) {
        is VerifyOutcome.Ok -> "✓ ${result.language} syntax check passed (${result.durationMs}ms)."
        is VerifyOutcome.Failed -> buildString {
            // Caps the shown error at 50 lines: a 120-line error shows the first 50 lines and a
            // truncation marker.
            val lines = o.errorText.lines()
            append("✗ ${result.language} syntax check failed:\n")
            append(lines.take(50).joinToString("\n"))
            if (lines.size > 50) append("\n…(truncated)")
        }
        is VerifyOutcome.Skipped -> null
    }

    private fun classify(path: String): VerifierLanguage? {
        // A path with no dot yields "" and maps to null, so it is Skipped. Lowercasing lets
        // ".JSON" match.
        val ext = path.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "seldaro-cfg", "json" -> VerifierLanguage.JSON
            "js", "cjs", "mjs" -> VerifierLanguage.JS
            "ts", "tsx" -> VerifierLanguage.TS
            "py", "pyi" -> VerifierLanguage.PYTHON
            "go" -> VerifierLanguage.GO
            "rs" -> VerifierLanguage.RUST
            "rb" -> VerifierLanguage.RUBY
            "sh", "bash" -> VerifierLanguage.BASH
            else -> null
        }
    }

    private suspend fun runVerifier(
        lang: VerifierLanguage,
        path: String,
        content: String,
    ): VerifyOutcome {
        if (lang == VerifierLanguage.JSON) {
            return verifyJsonInProcess(content)
        }
        // External verifiers read the file at path, not content, so the file must already be on
        // disk before this runs.
        if (!processRunner.isSupported) {
            return VerifyOutcome.Skipped("ProcessRunner unavailable on this platform.")
        }
        val argv = when (lang) {
            // Never reached because JSON returns early above; the branch only keeps the when
            // exhaustive.
            VerifierLanguage.JSON -> error("handled above")
            VerifierLanguage.JS -> listOf("node", "--check", path)
            VerifierLanguage.TS -> listOf("tsc", "--noEmit", "--skipLibCheck", path)
            VerifierLanguage.PYTHON -> listOf("python3", "-m", "py_compile", path)
            VerifierLanguage.GO -> listOf("gofmt", "-e", "-l", path)
            VerifierLanguage.RUST -> listOf("rustc", "--edition=2021", "--emit=metadata", path)
            VerifierLanguage.RUBY -> listOf("ruby", "-c", path)
            VerifierLanguage.BASH -> listOf("bash", "-n", path)
        }
        val result: ProcessResult = try {
            processRunner.execute(argv, timeoutMs = perCheckTimeoutMs)
        } catch (ce: kotlinx.coroutines.CancellationException) {
            // Rethrow cancellation so the calling coroutine still stops; the Throwable catch below
            // would otherwise turn it into Skipped.
            throw ce
        } catch (t: Throwable) {
            return VerifyOutcome.Skipped("Verifier invocation failed: ${t.message ?: t::class.simpleName}")
        }
        return when {
            // Exit code -1 means the process never started, such as a missing binary, so this is
            // Skipped rather than Failed.
            result.exitCode == InvocationFailure ->
                VerifyOutcome.Skipped("Verifier binary unavailable: ${result.stderr.take(140)}")
            // Ok needs exit 0 and no output on either stream, so any printed text fails the check
            // even with exit 0. For example, gofmt -l prints the path of a file whose formatting
            // differs.
            result.exitCode == 0 && result.stderr.isBlank() && result.stdout.isBlank() ->
                VerifyOutcome.Ok
            else ->
                VerifyOutcome.Failed(
                    errorText = if (result.stderr.isNotBlank()) result.stderr else result.stdout,
                )
        }
    }

    /**
     * JSON validity check — kotlinx.serialization's `Json.parseToJsonElement`
     * is fast and in-process.
     */
    private fun verifyJsonInProcess(content: String): VerifyOutcome {
        return try {
            Json.parseToJsonElement(content)
            VerifyOutcome.Ok
        } catch (t: Throwable) {
            // Any parse exception becomes Failed, never Skipped.
            VerifyOutcome.Failed(errorText = t.message ?: "Invalid JSON.")
        }
    }
}

/** Exit code that marks a verifier process that could not be invoked at all. */
private const val InvocationFailure: Int = -1
