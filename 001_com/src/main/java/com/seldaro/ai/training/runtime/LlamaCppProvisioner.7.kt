package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.runtime.ArchiveExtract
import com.seldaro.ai.runtime.FetchProgress
import com.seldaro.ai.runtime.FetchResult
import com.seldaro.ai.runtime.LlamaToolchain
import com.seldaro.ai.runtime.LlamaToolchainStatus
import com.seldaro.ai.runtime.VerifiedArtifactFetcher
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.probe.CommandRunner
import com.seldaro.ai.training.probe.HostHints
import com.seldaro.ai.training.process.ChildEnv
import java.io.File
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow

class LlamaCppProvisioner(
    private val layout: () -> TrainingLayout,
    private val pins: () -> RuntimePins,
    private val fetcher: VerifiedArtifactFetcher,
    private val commands: CommandRunner,
    private val parentEnv: Map<String, String>,
    private val timeouts: LlamaTimeouts,
    private val clock: () -> Instant,
    private val os: DesktopOs,
) : LlamaToolchain {

    /**
     * Computed during construction, so pins() and layout() are already called here, and the
     * constructor properties they rely on must be set first.
     */
    private val _status =
        MutableStateFlow<LlamaToolchainStatus>(initialStatus())

    // -- provisioning ---------------------------------------------------------------------

    /** The hint appended to a failed verification, depending on how the runtime was obtained. */
    private fun remedy(hints: HostHints, choice: VariantChoice.Chosen, buildFromSource: Boolean): String =
        if (buildFromSource) {
            "; check the CUDA toolkit and driver (nvidia-smi), then retry"
        } else if (choice.key.endsWith("-cuda13") && hints.platform.os == "linux") {
            "; build llama.cpp on this host with `exampleco train setup --build-llama-cpp` (needs cmake and /usr/local/cuda/bin/nvcc)"
        } else {
            "; reinstall the inference runtime"
        }

    /** Downloads [asset] into the downloads dir, verified against its pinned checksum,
     *  reporting transfer progress as [what]. */
    private suspend fun ProducerScope<ProvisionProgress>.fetch(
        layout: TrainingLayout,
        asset: PinnedAsset,
        what: String,
        tarballName: String? = null,
    ): File {
        val dest = File(layout.downloadsDir, tarballName ?: fileName(asset.url))
        val result = fetcher.fetch(
            asset.url,
            asset.sha256,
            dest,
            FetchProgress { done, total -> trySend(ProvisionProgress.Transfer(what, done, total)) },
        )
        return when (result) {
            is FetchResult.Ok -> result.file
            is FetchResult.Failed ->
                throw ProvisionFailure.fromFetch(result, what, ProvisionStep.LLAMA, "llama_fetch_failed")
        }
    }

    private fun removeDownloads(layout: TrainingLayout, assets: List<PinnedAsset>) {
        assets.forEach { File(layout.downloadsDir, fileName(it.url)).delete() }
    }

    private fun extract(archive: File, into: File, stripComponents: Int = 0) {
        try {
            ArchiveExtract.extract(archive, into, stripComponents = stripComponents)
        } catch (failure: IOException) {
            throw ProvisionFailure(
                "llama_fetch_failed",
                "cannot extract ${archive.name}: ${failure.message}",
                ProvisionStep.LLAMA,
                false,
            )
        }
    }

    /** Strips the macOS quarantine attribute from the extracted tree so its binaries can run. */
    private suspend fun clearQuarantine(dir: File) {
        if (os != DesktopOs.MACOS) return
        val attempt = commands.run(
            listOf("xattr", "-r", "-d", "com.apple.quarantine", dir.path),
            ChildEnv.base(parentEnv, os),
            timeouts.quarantineMillis,
        )
        // A missing attribute is the expected outcome for an unquarantined tree. Other failures
        // are only logged, and provisioning goes on.
        if (!attempt.succeeded && !attempt.stderrTail.contains("No such xattr")) {
            Logger.i("LlamaCppProvisioner", "xattr -d com.apple.quarantine on $dir: ${attempt.stderrTail.take(200)}")
        }
    }

    /** Library search path for the llama.cpp children, built from the bin and lib dirs. */
    private fun libraryEnvFor(bin: File, lib: File): Map<String, String> {
        val env = ChildEnv.builder(parentEnv, os)
            .llamaLibraryPath(bin.path, lib.path)
            .build()
        // Only the search-path variable of this OS is handed on.
        val key =
            when (os) {
                DesktopOs.WINDOWS -> "PATH"
                DesktopOs.MACOS -> "DYLD_LIBRARY_PATH"
                else -> "LD_LIBRARY_PATH"
            }
        // Returns an empty map if the builder set no search-path variable for this OS.
        return env[key]?.let { mapOf(key to it) } ?: emptyMap()
    }

    // -- state writes ---------------------------------------------------------------------

    /** Stores [rec] as the llama.cpp record of the runtime state. */
    private suspend fun record(layout: TrainingLayout, rec: LlamaRecord) {
        val store = store(layout)
        // Replaces only the llama record and keeps the rest of the runtime state.
        store.update(clock().toString()) { it.copy(llama = rec) }
    }

    private suspend fun ProducerScope<ProvisionProgress>.step(message: String, touchStatus: Boolean = true) {
        val progress = ProvisionStep.LLAMA.progress(message)
        if (touchStatus) {
            _status.value =
                LlamaToolchainStatus.Provisioning(progress)
        }
        // send suspends until the collector has room. With touchStatus false, the message reaches
        // the flow but the public status stays as it was.
        send(progress)
    }

    private fun ready(tag: String, variant: String, device: String) {
        _status.value =
            LlamaToolchainStatus.Ready(tag, variant, device, true)
    }

    /** Ready only if the recorded runtime matches the pinned tag, was verified and its
     *  llama-server binary is still on disk. */
    private fun initialStatus(): LlamaToolchainStatus {
        // Any failure reading pins or the state file yields Absent rather than escaping from the
        // constructor.
        val pinned = runCatching { currentPins() }.getOrNull() ?: return LlamaToolchainStatus.Absent
        val rec = runCatching { store().read().llama }.getOrNull()
            ?.takeIf { it.tag == pinned.llamaCpp.tag }
            ?: return LlamaToolchainStatus.Absent
        // A record for the pinned tag is not enough; it must also be verified and its llama-server
        // binary must still exist.
        return if (rec.verified && binary(File(rec.binDir), "llama-server").isFile) {
            LlamaToolchainStatus.Ready(rec.tag, rec.variant, rec.device, true)
        } else {
            LlamaToolchainStatus.Absent
        }
    }

    internal fun requirePins(): RuntimePins =
        currentPins() ?: throw ProvisionFailure(
            "bundle_corrupt",
            "the trainer bundle carries no usable pins.json; reinstall Exampleco AI",
            ProvisionStep.LLAMA,
            false,
        )

    /**
     * Only these two bundle exceptions become null; any other exception from pins() propagates.
     */
    private fun currentPins(): RuntimePins? =
        try {
            pins()
        } catch (e: BundleCorruptException) {
            Logger.w("LlamaCppProvisioner", "the trainer bundle is unusable: ${e.message}")
            null
        } catch (e: PinsInvalidException) {
            Logger.w("LlamaCppProvisioner", "pins.json is unusable: ${e.message}")
            null
        }

    private fun store(layout: TrainingLayout = layout()): RuntimeStateStore = RuntimeStateStore(layout.runtimeJson)

    private fun binary(bin: File, name: String): File = File(bin, exe(name))

    private fun exe(name: String): String = if (os == DesktopOs.WINDOWS) "$name.exe" else name

    private fun holderJson(what: String): String =
        """{"pid":${ProcessHandle.current().pid()},"what":"$what","since":"${clock()}"}"""

    private fun makeExecutable(dir: File) {
        // Windows has no execute bit, so binaries are found by their .exe name.
        if (os == DesktopOs.WINDOWS) return
        // ownerOnly=false grants execute permission to all users, not just the owner.
        dir.walkTopDown().filter { it.isFile }.forEach { it.setExecutable(true, false) }
    }
}
