/*
 * Keeps hook configurations parsed from a JSON hooks file and, while enabled, runs those matching
 * a fired event as shell commands through a ProcessRunner. reload replaces the list only on a
 * successful parse. fire filters by event, claims the run-depth slot and calls runOne for each
 * match in list order, collecting one HookRunRecord per run. Nothing runs until setEnabled(true)
 * has been called and a file with hooks has been loaded.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.platform.ProcessRunner
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Loads + runs hooks. Behavior:
 * - `enabled = false` → every [fire] is a no-op that returns Allowed.
 * - re-entrancy guard: if a fired hook itself tries to fire another event,
 *   the inner fire returns Allowed without running anything.
 * - per-hook timeout: [hookTimeoutMs] is handed to the process runner; a run
 *   that fails with an exception is recorded with exit code -1.
 */
class HookRegistry(
    private val processRunner: ProcessRunner,
    private val hooksFileReader: HooksFileReader,
    private val hookTimeoutMs: Long = 5_000,
) {
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _hooks = MutableStateFlow<List<HookConfig>>(emptyList())
    val hooks: StateFlow<List<HookConfig>> = _hooks.asStateFlow()

    /**
     * Zero when idle and one while a fire runs hooks; because compareAndSet starts from 0, any
     * overlapping fire, from this or another coroutine, is skipped rather than queued.
     */
    private val _runDepth = MutableStateFlow(0)
    val runDepth: StateFlow<Int> = _runDepth.asStateFlow()

    fun setEnabled(on: Boolean) { _enabled.value = on }

    suspend fun reload(): ReloadResult {
        // A null read keeps the current hooks and reports nothing loaded or dropped.
        val raw = hooksFileReader.read() ?: return ReloadResult(0, 0)
        // A parse failure keeps the previous hooks and counts every raw line as dropped, e.g. a
        // broken three-line file gives ReloadResult(0, 3).
        val parsed = runCatching {
            Json {
                ignoreUnknownKeys = true
                isLenient = true
            }.decodeFromString(HooksFile.serializer(), raw)
        }.getOrNull() ?: return ReloadResult(0, dropped = raw.lines().size)
        _hooks.value = parsed.hooks
        return ReloadResult(loaded = parsed.hooks.size, dropped = 0)
    }

    /** Fires every hook whose [HookConfig.event] matches [event]. */
    suspend fun fire(event: HookEvent, payload: HookPayload): HookOutcome {
        if (!_enabled.value) return HookOutcome.Allowed(emptyList())
        val matching = _hooks.value.filter { it.event == event }
        if (matching.isEmpty()) return HookOutcome.Allowed(emptyList())

        if (!_runDepth.compareAndSet(0, 1)) return HookOutcome.Allowed(emptyList())
        try {
            val records = mutableListOf<HookRunRecord>()
            for (hook in matching) {
                val record = runOne(hook, payload)
                records += record
                // For blocking events, the first non-zero exit, including -1 from a failed run,
                // ends the loop, so later hooks never run.
                if (event.blocksOnNonZero && record.exitCode != 0) {
                    return HookOutcome.Blocked(
                        reason = record.stderr.ifBlank { "Hook ${hook.id} blocked the action." },
                        runs = records,
                    )
                }
            }
            return HookOutcome.Allowed(records)
        } finally {
            // Reached only after compareAndSet succeeded, so depth returns to zero on every exit
            // path, including the early Blocked return.
            _runDepth.value -= 1
        }
    }

    private suspend fun runOne(hook: HookConfig, payload: HookPayload): HookRunRecord {
        val startedAt = Clock.System.now()
        // sh takes "--" as $0, so the JSON becomes $1, and the quoted "$@" appends it to the
        // command without word splitting.
        val payloadJson = Json.encodeToString(HookPayload.serializer(), payload)
        // A skipped run records exit code 0, so it never blocks an event.
        if (!processRunner.isSupported) {
            return HookRunRecord(
                hookId = hook.id,
                event = hook.event,
                startedAt = startedAt,
                exitCode = 0,
                stdout = "",
                stderr = "Skipped — process spawning unavailable on this platform.",
            )
        }
        // Pass the payload as a single argv token. The hook reads it via $1.
        val argv = listOf("sh", "-c", "${hook.command} \"\$@\"", "--", payloadJson)
        val result = try {
            processRunner.execute(
                argv = argv,
                workingDir = hook.workingDir,
                timeoutMs = hookTimeoutMs,
            )
        } catch (t: Throwable) {
            // Cancellation propagates instead of becoming a failed-run record.
            if (t is CancellationException) throw t
            return HookRunRecord(
                hookId = hook.id,
                event = hook.event,
                startedAt = startedAt,
                exitCode = -1,
                stdout = "",
                stderr = "Hook execution failed: ${t.message ?: t::class.simpleName}",
            )
        }
        return HookRunRecord(
            hookId = hook.id,
            event = hook.event,
            startedAt = startedAt,
            exitCode = result.exitCode,
            stdout = result.stdout,
            stderr = result.stderr,
        )
    }
}
