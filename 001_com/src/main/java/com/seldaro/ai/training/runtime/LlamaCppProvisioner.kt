package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.runtime.LlamaPaths
import com.seldaro.ai.runtime.LlamaToolchain
import com.seldaro.ai.runtime.LlamaToolchainStatus
import com.seldaro.ai.runtime.VerifiedArtifactFetcher
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.probe.CommandRunner
import com.seldaro.ai.training.probe.HostPlatform
import com.seldaro.ai.training.probe.HostProbe
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

/**
 * Installs the llama.cpp backend (`llama-server`, `llama-quantize`,
 * `llama-perplexity`) and reports its progress and status. The release build is
 * pinned by [RuntimePins.llamaCpp]; a source build is selected with [BUILD_SOURCE].
 */
class LlamaCppProvisioner(
    private val layout: () -> TrainingLayout,
    private val pins: () -> RuntimePins,
    private val hostProbe: HostProbe = HostProbe(),
    private val platform: HostPlatform = HostPlatform.current(),
    private val fetcher: VerifiedArtifactFetcher = VerifiedArtifactFetcher(),
    private val commands: CommandRunner = CommandRunner.Default,
    private val parentEnv: Map<String, String> = System.getenv(),
    private val tools: () -> SourceBuildTools = { SourceBuildTools.detect(parentEnv) },
    private val timeouts: LlamaTimeouts = LlamaTimeouts(),
    private val clock: () -> Instant = { Instant.now() },
) : LlamaToolchain {

    private val os = platform.desktopOs
    private val _status = MutableStateFlow(initialStatus())
    override val status: StateFlow<LlamaToolchainStatus> = _status.asStateFlow()

    /** The installed backend, if the state ledger holds a verified tag that still
     *  matches the pin — a stale-tag record reads as absent until reprovisioned. */
    override fun paths(): LlamaPaths? {
        val pin = currentPins() ?: return null
        val state = store().read()
        val record = state.llama ?: return null
        // An unverified record, or one for a different tag than the pin, reads as not installed.
        if (!record.verified || record.tag != pin.llamaCpp.tag) return null
        val bin = File(record.binDir)
        // A missing server, quantize or perplexity binary makes the whole install read as absent.
        // Only llama-tokenize is optional.
        val server = binary(bin, "llama-server").takeIf { it.isFile } ?: return null
        val quantize = binary(bin, "llama-quantize").takeIf { it.isFile } ?: return null
        val perplexity = binary(bin, "llama-perplexity").takeIf { it.isFile } ?: return null
        // The source dir counts only if it belongs to the installed tag and is still on disk.
        val source = state.llamaSource
            ?.takeIf { it.tag == record.tag && File(it.dir).isDirectory }
            ?.dir
        // The conversion Python counts only once its env is synced and the interpreter exists.
        val convertPython = state.profiles["convert"]
            ?.takeIf { it.done("sync") && File(it.python).isFile }
            ?.python
        // Report Ready from the ledger so a restarted provisioner keeps the right
        // status until the next provision run overwrites it.
        if (_status.value == LlamaToolchainStatus.Absent) {
            _status.value = LlamaToolchainStatus.Ready(record.tag, record.variant, record.device, true)
        }
        return LlamaPaths(
            serverBin = server.path,
            quantizeBin = quantize.path,
            perplexityBin = perplexity.path,
            tokenizeBin = binary(bin, "llama-tokenize").takeIf { it.isFile }?.path,
            binDir = record.binDir,
            libDir = record.libDir,
            sourceDir = source,
            convertPython = convertPython,
            tag = record.tag,
            variant = record.variant,
        )
    }

    override fun ensure(): Flow<ProvisionProgress> = ensure(buildFromSource = false)

    // channelFlow lets the body send progress from inside the lock's lambda. flowOn moves the
    // blocking file and process work off the caller's dispatcher.
    fun ensure(buildFromSource: Boolean): Flow<ProvisionProgress> = channelFlow {
        val lay = layout()
        try {
            // The whole body runs under the layout's provision lock, so two runs never work on the
            // same layout at once.
            provisionLock(lay).withLock(what = holderJson("llama")) {
                ensureBody(lay, buildFromSource)
            }
        } catch (e: ProvisionFailure) {
            // Failures end the flow normally: the status holds the failure, and the last item a
            // collector sees is its progress, not a thrown exception.
            _status.value = LlamaToolchainStatus.Failed(e.code, e.message)
            send(e.toProgress())
        } catch (e: CancellationException) {
            // The Java and coroutine cancellation types are the same class on the JVM, so this
            // catch must precede the generic Exception catch. Otherwise cancellation would be
            // recorded as a failure and swallowed. Status goes back to the ledger-derived initial
            // value before rethrowing.
            _status.value = initialStatus()
            throw e
        } catch (e: Exception) {
            // IOExceptions are expected network or disk failures and are not logged. Anything else
            // is logged with its stack trace, and both kinds are reported under the same
            // llama_fetch_failed code.
            if (e !is IOException) Logger.e(TAG, "llama.cpp provisioning failed unexpectedly", e)
            val failure = ProvisionFailure(
                code = "llama_fetch_failed",
                message = "llama.cpp: ${e.message ?: e}",
                step = ProvisionStep.LLAMA,
            )
            _status.value = LlamaToolchainStatus.Failed(failure.code, failure.message)
            send(failure.toProgress())
        }
    }.flowOn(Dispatchers.IO)

    companion object {
        private const val TAG = "LlamaCppProvisioner"

        /** Build mode: use the prebuilt release. */
        const val BUILD_RELEASE = "release"

        /** Build mode: compile from source. */
        const val BUILD_SOURCE = "source"

        /** Minimum driver version for CUDA 13. */
        const val CUDA13_MIN_DRIVER = "580.65.06"

        // These are the same three binaries paths() requires.
        private val REQUIRED_BINARIES = listOf("llama-server", "llama-quantize", "llama-perplexity")
    }
}
