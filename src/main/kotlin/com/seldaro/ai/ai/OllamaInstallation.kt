/*
 * Detects whether Ollama is installed and whether its HTTP daemon is answering, and tries to
 * install or start it through shell commands. refresh combines the two checks into one state: the
 * binary check runs first, and the HTTP probe runs only when the binary is found. install and
 * startDaemon write a readable outcome to lastMessage, and install ends by calling refresh so
 * state matches the result. Both flows stop early with a failure when the process runner is
 * unsupported.
 */
package com.seldaro.ai.ai

import com.seldaro.ai.mcp.OsId
import com.seldaro.ai.mcp.currentOs
import com.seldaro.ai.platform.ProcessRunner
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Detects + (best-effort) installs Ollama. When the [ProcessRunner] is not
 * supported, every probe and install attempt reports failure.
 *
 * Install commands per desktop OS:
 *  - macOS: `brew install ollama` if brew is present, else the script.
 *  - Linux: `curl -fsSL https://ollama.com/install.sh | sh`.
 *  - Windows and others: no installer; the user installs Ollama manually.
 */
class OllamaInstallation(
    private val processRunner: ProcessRunner,
    private val httpClient: HttpClient,
    /** Default Ollama base URL. */
    private val baseUrlSource: () -> String = { "http://localhost:11434" },
) {
    // Starts as UNKNOWN and changes only through refresh, which install also calls; startDaemon
    // never updates it.
    private val _state = MutableStateFlow(OllamaState.UNKNOWN)
    val state: StateFlow<OllamaState> = _state.asStateFlow()

    // Null until install or startDaemon writes an outcome; each write replaces the previous
    // message, and startDaemon writes only on failure.
    private val _lastMessage = MutableStateFlow<String?>(null)
    val lastMessage: StateFlow<String?> = _lastMessage.asStateFlow()

    /** Quick state probe. */
    suspend fun refresh() {
        val installed = isInstalled()
        if (!installed) {
            _state.value = OllamaState.NOT_INSTALLED
            return
        }
        // Reached only when the binary exists, so a daemon answering without the binary on PATH
        // still reports NOT_INSTALLED.
        val running = isDaemonRunning()
        _state.value = if (running) OllamaState.RUNNING else OllamaState.INSTALLED_NOT_RUNNING
    }

    /** True if the `ollama` binary is on $PATH. Doesn't talk to the daemon. */
    suspend fun isInstalled(): Boolean {
        if (!processRunner.isSupported) return false
        // Any exception from execute becomes a false result instead of propagating.
        val r = runCatching {
            processRunner.execute(listOf("sh", "-c", "command -v ollama"), timeoutMs = 2_000L)
        }.getOrNull() ?: return false
        // command -v prints the resolved path on success, so both a zero exit and non-blank output
        // are required.
        return r.exitCode == 0 && r.stdout.isNotBlank()
    }

    /**
     * True if the Ollama HTTP daemon is answering on the configured base URL.
     * Times out after [DAEMON_PROBE_TIMEOUT_MS].
     */
    suspend fun isDaemonRunning(): Boolean {
        // Trailing slashes are trimmed so a base URL ending in '/' does not produce a double slash
        // before api/version.
        val url = "${baseUrlSource().trimEnd('/')}/api/version"
        // The coroutine timeout wraps the request timeout so any stall also ends after 2000 ms; a
        // null from the timeout maps to false.
        return withTimeoutOrNull(DAEMON_PROBE_TIMEOUT_MS) {
            runCatching {
                val resp = httpClient.get(url) { timeout { requestTimeoutMillis = DAEMON_PROBE_TIMEOUT_MS } }
                // Needs both a 2xx status and a non-blank body, so an empty 200 response counts as
                // not running.
                resp.status.value in 200..299 && resp.bodyAsText().isNotBlank()
            }.getOrDefault(false)
        } ?: false
    }

    /**
     * Best-effort install. Returns the exit code from the installer process,
     * or -1 if we couldn't even start it.
     * The result is surfaced via [lastMessage] for the UI.
     */
    suspend fun install(): Int {
        if (!processRunner.isSupported) {
            _lastMessage.value = "Process spawning is unavailable on this platform."
            return -1
        }
        // The return inside run exits install itself with -1 when the OS has no installer.
        val cmd = pickInstallCommand() ?: run {
            _lastMessage.value = "No known installer for this platform — install Ollama manually from ollama.com."
            return -1
        }
        val result = runCatching {
            processRunner.execute(cmd, timeoutMs = INSTALL_TIMEOUT_MS)
        }.getOrNull()
        if (result == null) {
            _lastMessage.value = "Install command failed to start."
            return -1
        }
        if (result.exitCode != 0) {
            // Falls back to stdout when stderr is blank, and the message keeps at most 500
            // characters of that output.
            val detail = result.stderr.ifBlank { result.stdout }
            _lastMessage.value = "Install failed (exit ${result.exitCode}): ${detail.take(500)}"
        } else {
            _lastMessage.value = "Ollama installed."
        }
        // Runs even after a failed install, so state reflects whatever the installer left behind.
        refresh()
        return result.exitCode
    }

    /**
     * Best-effort daemon spawn. Launches `ollama serve` detached; we don't
     * wait on it because the daemon is long-running by definition.
     * Returns true if the launching shell exited with code 0.
     */
    suspend fun startDaemon(): Boolean {
        if (!processRunner.isSupported) {
            _lastMessage.value = "Process spawning is unavailable on this platform."
            return false
        }
        // `nohup` so the daemon doesn't get SIGHUP when the launching shell exits.
        val result = runCatching {
            processRunner.execute(
                listOf("sh", "-c", "mkdir -p \$HOME/.seldaro-ai && nohup ollama serve > \$HOME/.seldaro-ai/ollama.log 2>&1 & disown 2>/dev/null || true"),
                timeoutMs = 3_000L,
            )
        }.getOrNull()
        // A null result from a thrown exception counts as failure, the same as a nonzero exit.
        val ok = result?.exitCode == 0
        if (!ok) _lastMessage.value = "Couldn't start ollama serve. Try running it manually in a terminal."
        return ok
    }

    private fun pickInstallCommand(): List<String>? = when (currentOs()) {
        // If brew is missing or brew install exits nonzero, the shell falls through to the piped
        // install script.
        OsId.MACOS -> listOf("sh", "-c", "command -v brew >/dev/null && brew install ollama || curl -fsSL https://ollama.com/install.sh | sh")
        OsId.LINUX -> listOf("sh", "-c", "curl -fsSL https://ollama.com/install.sh | sh")
        OsId.WINDOWS, OsId.OTHER -> null
    }

    private companion object {
        /**
         * 5 * 60 * 1000 = 300000 ms, the limit for the whole install shell.
         */
        const val INSTALL_TIMEOUT_MS: Long = 5 * 60 * 1000L
        const val DAEMON_PROBE_TIMEOUT_MS: Long = 2_000L
    }
}
