/*
 * Installs, verifies and reports the llama.cpp inference runtime for the training tools, either
 * from a pinned prebuilt release or by compiling the pinned source with CMake. Each provisioning
 * flow takes the cross-process provision lock first, then runs under it: choose a variant from
 * host hints and pins, reuse a recorded install if it still verifies, otherwise install into a
 * staging directory and swap it in, verify the swapped-in binaries, and write the result to the
 * runtime state ledger. A single StateFlow carries the toolchain status, updated as each step
 * runs. The pins and layout are read fresh through lambdas on every call, so a changed pin takes
 * effect without rebuilding the object.
 */
package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.CrossProcessFileLock
import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.runtime.ArchiveExtract
import com.seldaro.ai.runtime.FetchProgress
import com.seldaro.ai.runtime.FetchResult
import com.seldaro.ai.runtime.LlamaPaths
import com.seldaro.ai.runtime.LlamaToolchain
import com.seldaro.ai.runtime.LlamaToolchainStatus
import com.seldaro.ai.runtime.VerifiedArtifactFetcher
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.controller.LlamaSourceBuild
import com.seldaro.ai.training.probe.CommandRunner
import com.seldaro.ai.training.probe.HostHints
import com.seldaro.ai.training.probe.HostPlatform
import com.seldaro.ai.training.probe.HostProbe
import com.seldaro.ai.training.process.ChildEnv
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

/**
 * Serves both the toolchain view (paths, status, library env) and the source-build entry point.
 * Every collaborator that touches the host (probe, fetcher, command runner, environment, clock,
 * tool detection) is injected with a default, so tests can replace each one.
 */
class LlamaCppProvisioner(
    private val layout: () -> TrainingLayout,
    private val pins: () -> RuntimePins?,
    private val hostProbe: HostProbe = HostProbe(),
    private val platform: HostPlatform = HostPlatform.current(),
    private val fetcher: VerifiedArtifactFetcher = VerifiedArtifactFetcher(),
    private val commands: CommandRunner = CommandRunner.Default,
    private val parentEnv: Map<String, String> = System.getenv(),
    private val tools: () -> SourceBuildTools = { SourceBuildTools.detect(parentEnv) },
    private val timeouts: LlamaTimeouts = LlamaTimeouts(),
    private val clock: () -> Instant = { Instant.now() },
) : LlamaToolchain, LlamaSourceBuild {

    // Cached once, so every executable-name, library-variable and quarantine decision below
    // follows the platform given at construction.
    private val os = platform.desktopOs
    // Seeded from the ledger on construction, so a process that starts after a successful install
    // already reports Ready.
    private val _status = MutableStateFlow(initialStatus())
    override val status: StateFlow<LlamaToolchainStatus> = _status.asStateFlow()

    /** The installed backend, if the state ledger holds a verified tag that still
     *  matches the pin — a stale-tag record reads as absent until reprovisioned. */
    override fun paths(): LlamaPaths? {
        // Pins that are missing or unusable make the runtime read as absent rather than throwing.
        val pin = currentPins() ?: return null
        val state = store().read()
        val record = state.llama ?: return null
        // A record left over from an older tag, or one never verified, counts as absent, so
        // changing the pin forces reprovisioning.
        if (!record.verified || record.tag != pin.llamaCpp.tag) return null
        val bin = File(record.binDir)
        // The three required binaries must all still exist. llama-tokenize, below, is optional and
        // only reported when present.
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
            // This only replaces Absent, so a Provisioning or Failed status set by a running or
            // failed ensure is never overwritten by a read.
            _status.value = LlamaToolchainStatus.Ready(record.tag, record.variant, record.device, true)
        }
        return LlamaPaths(
            server = server.path,
            quantize = quantize.path,
            perplexity = perplexity.path,
            tokenize = binary(bin, "llama-tokenize").takeIf { it.isFile }?.path,
            binDir = record.binDir,
            libDir = record.libDir,
            srcDir = source,
            convertPython = convertPython,
            tag = record.tag,
            variant = record.variant,
        )
    }

    // Plain ensure installs the prebuilt release. A source build that is already recorded for the
    // same tag and variant is also accepted by it (see ensureLocked).
    override fun ensure(): Flow<ProvisionProgress> = ensure(buildFromSource = false)

    /** `train setup --build-llama-cpp`: llama.cpp built from the pinned source on this host. */
    override fun build(): Flow<ProvisionProgress> = ensure(buildFromSource = true)

    // Runs the whole provisioning under the lock and turns every failure into a Failed status plus
    // one failure event, so collectors see an error event instead of an exception. flowOn moves
    // the file and process work onto the IO dispatcher.
    fun ensure(buildFromSource: Boolean): Flow<ProvisionProgress> = channelFlow {
        val lay = layout()
        try {
            // The lock is held for the whole run, so a second process (or a concurrent
            // ensureSource) waits instead of writing into the same directories.
            provisionLock(lay).withLock(holderJson = holderJson("llama")) {
                ensureLocked(lay, buildFromSource)
            }
        } catch (e: ProvisionFailure) {
            _status.value = LlamaToolchainStatus.Failed(e.code, e.message)
            // A ProvisionFailure already carries its own code, message and step, so it is
            // forwarded unchanged.
            send(e.toProgress())
        } catch (e: CancellationException) {
            // On cancellation the status is rebuilt from the ledger, so a cancelled run does not
            // stay in Provisioning. The exception is rethrown so the coroutine really stops.
            _status.value = initialStatus()
            throw e
        } catch (e: Exception) {
            // IOExceptions are expected from downloads and disk work and are not logged as errors.
            // Anything else is logged with its stack trace before being reported under the generic
            // fetch code.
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

    // Static helpers for locking, file naming and directory moves. They are also used outside
    // instances, for example to take the same provision lock.
    companion object {
        private const val TAG = "LlamaCppProvisioner"

        /** Build mode: use the prebuilt release. */
        const val BUILD_RELEASE = "release"

        /** Build mode: compile from source. */
        const val BUILD_SOURCE = "source"

        /** Minimum driver version for CUDA 13. */
        const val CUDA13_MIN_DRIVER = "580.65.06"

        // These must all exist for an install to count. The source build compiles exactly these
        // three targets.
        private val REQUIRED_BINARIES = listOf("llama-server", "llama-quantize", "llama-perplexity")
        /**
         * The cross-process lock that serialises provisioning, on the layout's provision lock
         * file and under its provision holder.
         */
        fun provisionLock(layout: TrainingLayout) = CrossProcessFileLock(
            path = layout.provisionLock,
            options = CrossProcessFileLock.Options(holderFile = layout.provisionHolder),
        )

        /** The last path segment of [url] without its query, or `download` if that is blank. */
        internal fun fileName(url: String): String =
            url.substringAfterLast('/').substringBefore('?').ifBlank { "download" }

        /**
         * Unwrap the common zip layout of a SINGLE top-level directory: if [dir] contains exactly one
         * directory and nothing else, descend into it. No-op otherwise. Recursive for chains.
         */
        internal fun unwrapSingleDir(dir: File): File {
            // An unreadable directory lists as null and is treated as empty, so it is returned
            // unchanged.
            val children = dir.listFiles()?.toList() ?: emptyList()
            // Example: companion/ holding only pkg/, which holds only lib/ with files, returns
            // lib/. A directory that holds one file, or two entries, stops the descent.
            return if (children.size == 1 && children[0].isDirectory) unwrapSingleDir(children[0]) else dir
        }

        /**
         * Recursively MERGE [from]'s contents into [to]: a directory that exists on BOTH sides is
         * merged on its contents, anything else is moved over what is there (files overwrite).
         * Entries of [to] that are not present in [from] are preserved.
         */
        internal fun moveChildren(from: File, to: File) {
            // The destination is created first, so merging into a missing directory works. A null
            // listing of the source moves nothing.
            to.mkdirs(); from.listFiles()?.forEach { child ->
                val target = File(to, child.name)
                // Directories present on both sides are merged recursively. Any other entry is
                // moved with REPLACE_EXISTING, so a same-named file already in the destination is
                // overwritten.
                if (target.exists() && target.isDirectory && child.isDirectory) moveChildren(child, target)
                else Files.move(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }

        /**
         * Swap [target] for [staging], parking the PREVIOUS tree in a sibling `.old-…` directory
         * until the swap is done, then deleting it. A failure to delete it is only logged.
         */
        internal fun replaceDir(staging: File, target: File) {
            target.parentFile?.mkdirs()
            // The old tree is renamed aside rather than deleted first, so a failure in the next
            // move leaves it recoverable under the random .old- name instead of lost.
            val parked = if (target.exists()) File(target.parentFile, ".old-${target.name}-${UUID.randomUUID()}").also { TrainerBundle.move(target, it) } else null
            TrainerBundle.move(staging, target)
            // The old tree is deleted only after the new one is in place. A failed delete is
            // logged and not thrown, so a successful swap is never reported as a failure.
            parked?.takeIf { !it.deleteRecursively() }
                ?.let { Logger.w("LlamaCppProvisioner", "could not remove the previous tree $it") }
        }
    }

    /**
     * Provisions the llama.cpp source tree while holding the cross-process
     * provisioning lock. Failures are emitted as a failed progress event rather
     * than thrown; cancellation is rethrown.
     */
    fun ensureSource(): Flow<ProvisionProgress> = channelFlow {
        // Unlike ensure, this flow never changes the toolchain status: sourceLocked reports its
        // steps with touchStatus=false, and failures are only sent as events.
        val layout = layout()
        try {
            val lock = provisionLock(layout)
            // Holds the same lock as ensure, under a different holder label, so source extraction
            // and a binary install never run at once.
            lock.withLock(holderJson = holderJson("llama-source")) {
                ensureSourceWork(layout)
            }
        } catch (f: ProvisionFailure) {
            send(f.toProgress())
        } catch (e: CancellationException) {
            throw e   // never swallow cooperative cancellation
        } catch (e: Exception) {
            if (e !is IOException) {
                Logger.e("LlamaCppProvisioner", "llama.cpp source provisioning failed unexpectedly", e)
            }
            // Unexpected errors here are attributed to the CONVERT step, because the source tree
            // serves the converter, not the server.
            send(ProvisionFailure(
                "llama_fetch_failed", "llama.cpp source: ${e.message ?: e}",
                ProvisionStep.CONVERT
            ).toProgress())
        }
    }.flowOn(Dispatchers.IO)

    // Empty when nothing is installed, so callers can merge the result into a child environment
    // without a null check.
    override fun libraryEnv(): Map<String, String> {
        val p = paths() ?: return emptyMap()
        return libraryEnvFor(File(p.binDir), File(p.libDir))
    }

    // Null when the pins cannot be read, as opposed to an empty set.
    override fun architectures(): Set<String>? = currentPins()?.architectureSet()

    /**
     * Resolve the variant to provision for this host. Linux: CUDA 13 when the
     * NVIDIA driver is new enough, else Vulkan (then CPU) when an NVIDIA GPU or
     * ROCm agent is present, else CPU. Windows: CUDA 13 when the driver allows,
     * else CPU. macOS: Metal on arm64, else CPU. Any other OS gets no candidates.
     * Never maps to a key the pins lack — an unservable host resolves to
     * [VariantChoice.None].
     */
    fun chooseVariant(hints: HostHints, pins: RuntimePins): VariantChoice {
        val platform = hints.platform
        val family = platform.key
        // The minimum driver comes from the hf-cu130 profile for the host OS (the Windows value on
        // Windows, the Linux value otherwise). The literal is used only when the profile or its
        // driverMin is missing.
        val cudaMinimum = pins.profile("hf-cu130")?.driverMin
            ?.let { if (platform.os == "windows") it.windows else it.linux }
            ?: "580.65.06"
        val firstGpu = hints.nvidia.firstOrNull()
        // Only the first listed NVIDIA GPU is considered. A GPU with no driver string, or no GPU
        // at all, makes this false, and an equal version counts as ready.
        val nvidiaCudaReady = firstGpu?.driver?.let { ProfileResolver.compareVersions(it, cudaMinimum) >= 0 } == true
        val preference = when (platform.os) {
            "linux" -> when {
                nvidiaCudaReady -> listOf("$family-cuda13")
                // A GPU whose driver is too old for CUDA 13, or any ROCm agent, prefers Vulkan
                // with CPU as the fallback. With no GPU hint, the choice is CPU only.
                firstGpu != null || !hints.rocmAgents.isNullOrEmpty() -> listOf("$family-vulkan", "$family-cpu")
                else -> listOf("$family-cpu")
            }
            "macos" -> if (platform.arch == "arm64") listOf("$family-metal")
            else listOf("$family-cpu")
            "windows" -> if (nvidiaCudaReady) listOf("$family-cuda13") else listOf("$family-cpu")
            else -> emptyList()
        }
        // Takes the first preferred key the pins actually carry. Example for family key K on Linux
        // with an old driver: K-vulkan if pinned, else K-cpu, else None. An unknown OS has an
        // empty list and always gets None.
        val variant = preference.firstOrNull { pins.llamaVariant(it) != null }
            ?: return VariantChoice.None("no pinned llama.cpp asset for $family")
        // Explain any step down from the preferred build.
        val note = when {
            // A driver warning wins over a fallback note. It is not raised on macOS, where NVIDIA
            // hints play no part in the choice.
            firstGpu != null && !nvidiaCudaReady && platform.os != "macos" ->
                "NVIDIA driver ${firstGpu.driver ?: "unknown"} is older than $cudaMinimum (CUDA 13); using the $variant build"

            // Only reached when no driver warning applies, for example an arm64 Mac whose metal
            // build is not pinned.
            variant != preference.first() ->
                "no ${preference.first()} build is pinned; using $variant"

            else -> null
        }
        // This cannot fail: the variant was selected above precisely because its pin lookup was
        // non-null.
        return VariantChoice.Chosen(variant, checkNotNull(pins.llamaVariant(variant)), note)
    }

    // Runs with the provision lock held. It either returns after sending Done, or throws a
    // ProvisionFailure for the caller to report. Status moves from Provisioning to Ready along the
    // way.
    internal suspend fun ProducerScope<ProvisionProgress>.ensureLocked(layout: TrainingLayout, buildFromSource: Boolean) {
        val pins = requirePins()
        val tag = pins.llamaCpp.tag
        // The status is set before the host probe runs, so observers see activity while the probe
        // is slow.
        _status.value = LlamaToolchainStatus.Provisioning(ProvisionProgress.Step("llama", 0, 1, "choosing variant"))
        val hints = hostProbe.probe()
        val choice = when (val c = chooseVariant(hints, pins)) {
            is VariantChoice.None -> throw ProvisionFailure("llama_runtime_missing", c.reason, ProvisionStep.LLAMA, false)
            is VariantChoice.Chosen -> c
        }
        // A downgrade note is sent as a warning, not a failure. Provisioning goes on with the
        // chosen variant.
        choice.note?.let { send(ProvisionProgress.Warning("llama_runtime_missing", it)) }
        // Only a warning: installation goes ahead even when the root path holds non-ASCII
        // characters.
        if (!TrainingDirs.isAscii(layout.root.path)) {
            send(ProvisionProgress.Warning("non_ascii_path", "llama.cpp native code may not open non-ASCII paths under ${layout.root}"))
        }

        val build = if (buildFromSource) "source" else "release"
        val recorded = store().read().llama
        // A recorded install is reused when tag, variant and bin directory still match and the
        // build kind fits. A source build also satisfies a release request, but a recorded release
        // never satisfies a source build request. Example: recorded "source" with
        // buildFromSource=false is fresh; recorded "release" with buildFromSource=true is rebuilt.
        val fresh = recorded != null
            && recorded.tag == tag && recorded.variant == choice.key
            && (recorded.build == build || (!buildFromSource && recorded.build == "source"))
            && File(recorded.binDir).isDirectory
        if (fresh) {
            this.step("verifying the installed ${choice.key} (${recorded.build}) build")
            // The recorded build kind is passed, not the requested one, so a reused source build
            // skips the release build-number check.
            when (val ok = verify(File(recorded.binDir), File(recorded.libDir), choice, recorded.build, pins)) {
                is Verification.Ok -> {
                    // The reused record is rewritten with the device and version from this
                    // verification, so the ledger reflects the current driver and devices.
                    record(layout, recorded.copy(device = ok.device?.line, version = ok.version))
                    ready(tag, choice.key, ok.device?.line)
                    send(ProvisionProgress.Done("llama.cpp $tag ${choice.key} (${recorded.build}) already installed"))
                    return
                }
                is Verification.Failed -> send(ProvisionProgress.Warning(
                    "llama_runtime_missing",
                    "the installed ${choice.key} (${recorded.build}) build failed verification (${ok.message}); reinstalling",
                ))
            }
        }

        // The release goes under the variant key, and a source build goes under the key with a
        // "-source" suffix, so the two can sit side by side for the same tag.
        val dir = if (!buildFromSource) installRelease(layout, pins, choice) else buildFromSourceLocked(this, layout, pins, choice, hints)
        val bin = File(dir, "bin")
        val lib = File(dir, "lib")
        this.step("verifying llama-server with ${choice.pins.expectDevice ?: "no GPU expected"}")
        // A failed verification of a fresh install is fatal. The remedy hint is appended to the
        // message, and any captured output tail travels with the failure.
        when (val v = verify(bin, lib, choice, build, pins)) {
            is Verification.Failed -> throw ProvisionFailure("llama_runtime_missing",
                v.message + remedy(hints, choice, buildFromSource), ProvisionStep.LLAMA, false, stderrTail = v.tail)
            is Verification.Ok -> {
                // Downloaded archives are deleted only after a verified install, so a failed
                // verification leaves them in the downloads directory.
                if (!buildFromSource) removeDownloads(layout, listOf(choice.pins.asset) + choice.pins.companions)
                val now = clock().toString()
                record(layout, LlamaRecord(
                    tag = tag, variant = choice.key, build = build,
                    binDir = bin.path, libDir = lib.path,
                    srcDir = store().read().llamaSource?.let { s -> s.dir.takeIf { s.tag == tag } },
                    device = v.device?.line, verified = true, version = v.version, installedAt = now,
                ))
                ready(tag, choice.key, v.device?.line)
                val sees = v.device?.let { " sees ${it.line}" } ?: ""
                send(ProvisionProgress.Done("llama.cpp $tag ${choice.key} ($build)$sees"))
            }
        }
    }

    // Installs the pinned llama.cpp release: downloads each archive, extracts them into a staging
    // folder, finds the server binary, moves the files into place and replaces the variant directory.
    private suspend fun ProducerScope<ProvisionProgress>.installRelease(layout: TrainingLayout, pins: RuntimePins, choice: VariantChoice.Chosen): File {
        val tag = pins.llamaCpp.tag
        val archives = listOf(choice.pins.asset) + choice.pins.companions
        // Every archive is downloaded and checksum-verified before anything is extracted, so a
        // failed download leaves the installed tree untouched. Index 0 is always the main asset,
        // and the rest are companions.
        val archiveFiles = archives.mapIndexed { index, pinned ->
            val what = if (index == 0) "llama.cpp $tag ${choice.key}"
            else "llama.cpp $tag companion ${fileName(pinned.url)}"
            step("downloading $what")
            fetch(layout, pinned, what)
        }

        val finalDir = layout.llamaVariantDir(tag, choice.key)
        val parent = finalDir.parentFile.also { it.mkdirs() }
        // Staging sits beside the final directory under a random name, so concurrent or leftover
        // stages never clash and replaceDir only renames within one parent.
        val stage = File(parent, ".tmp-${choice.key}-${UUID.randomUUID()}")
        try {
            val stageBin = File(stage, "bin").also { it.mkdirs() }
            val stageLib = File(stage, "lib").also { it.mkdirs() }

            step("extracting ${fileName(choice.pins.asset.url)}")
            val assetDir = File(stage, "asset")
            extract(archiveFiles[0], assetDir)
            // The server can sit at any depth in the archive. Everything beside it in the same
            // directory is treated as the bin contents.
            val serverFile = assetDir.walkTopDown().firstOrNull { it.isFile && it.name == exe("llama-server") }
            val serverDir = serverFile?.parentFile
            // An asset without llama-server is a packaging mismatch, so it fails at once instead
            // of leaving a half-built stage.
            if (serverDir == null) throw ProvisionFailure(
                "llama_runtime_missing", "the pinned ${choice.key} asset contains no ${exe("llama-server")}",
                ProvisionStep.LLAMA, false)
            moveChildren(serverDir, stageBin)

            archiveFiles.drop(1).forEachIndexed { i, companionArchive ->
                step("extracting companion ${companionArchive.name}")
                val companion = File(stage, "companion-$i")
                extract(companionArchive, companion)
                // Companion contents go into lib. A single wrapper directory in a companion
                // archive is stripped first, so its files land directly in lib.
                moveChildren(unwrapSingleDir(companion), stageLib)
            }
            // Only bin and lib may remain in the stage, because the whole stage becomes the
            // variant directory.
            assetDir.deleteRecursively()
            stage.listFiles { f -> f.name.startsWith("companion-") }?.forEach(File::deleteRecursively)

            makeExecutable(stageBin)
            // After a successful swap the stage path no longer exists, so the finally block
            // removes only a stage left by a failure.
            replaceDir(stage, finalDir)
        } finally {
            if (stage.exists()) stage.deleteRecursively()
        }
        // Runs on the final path after the swap, so the quarantine attribute is cleared on the
        // files that will actually run. On other OSes it does nothing.
        clearQuarantine(finalDir)
        return finalDir
    }


    /**
     * Configures and compiles the pinned llama.cpp source with CMake, then installs the built
     * binaries into the variant directory for [choice] and returns that directory.
     */
    private suspend fun buildFromSourceLocked(
        scope: ProducerScope<ProvisionProgress>,
        layout: TrainingLayout,
        pins: RuntimePins,
        choice: VariantChoice.Chosen,
        hints: HostHints,
    ): File {
        // Toolchain detection runs on every build, so installing cmake or the CUDA toolkit between
        // runs is picked up without a restart.
        val tag = pins.llamaCpp.tag
        val source = tools()
        val cmake = source.cmake
            ?: throw ProvisionFailure(
                "llama_runtime_missing",
                "--build-llama-cpp needs cmake on PATH",
                ProvisionStep.LLAMA,
                false,
            )
        // CUDA is chosen purely by the variant key suffix. Vulkan is handled the same way further
        // down.
        val cuda = choice.key.endsWith("-cuda13")
        // nvcc is required only for CUDA variants and is also passed to CMake as the CUDA
        // compiler.
        val nvcc = if (cuda) {
            source.nvcc ?: throw ProvisionFailure(
                "llama_runtime_missing",
                "--build-llama-cpp for ${choice.key} needs the CUDA toolkit " +
                        "(/usr/local/cuda/bin/nvcc)",
                ProvisionStep.LLAMA,
                false,
            )
        } else {
            null
        }

        // Fetches and extracts the pinned source if the ledger does not already hold it. This is
        // the same step ensureSource runs, here already under the lock.
        val src = File(scope.sourceLocked(layout, pins))
        val buildDir = layout.llamaBuildDir(tag, choice.key)
        // Target the first NVIDIA GPU's compute capability, else let CMake pick the native one.
        val arch = hints.nvidia.firstOrNull()?.computeCapability?.replace(".", "") ?: "native"

        val configure = buildList {
            addAll(listOf(cmake, "-S", src.path, "-B", buildDir.path, "-DCMAKE_BUILD_TYPE=Release"))
            // Networking, tests and examples are switched off to cut build time and dependencies.
            // Only the server tools are wanted.
            addAll(listOf("-DLLAMA_CURL=OFF", "-DLLAMA_BUILD_TESTS=OFF", "-DLLAMA_BUILD_EXAMPLES=OFF"))
            if (cuda) {
                addAll(
                    listOf(
                        "-DGGML_CUDA=ON",
                        "-DCMAKE_CUDA_ARCHITECTURES=$arch",
                        "-DCMAKE_CUDA_COMPILER=$nvcc",
                    ),
                )
            }
            if (choice.key.endsWith("-vulkan")) add("-DGGML_VULKAN=ON")
        }
        // Every command in this build uses the same base environment, derived from the parent
        // environment for this OS.
        val env = ChildEnv.base(parentEnv, os)

        scope.step(buildString {
            append("configuring the ${choice.key} source build")
            if (cuda) append(" (CUDA architectures $arch)")
        })
        // Each command runs under its own timeout. why() builds the failure message from the
        // result and that timeout, and tail() attaches the output tail for the user.
        val configured = commands.run(configure, env, timeouts.configureMillis, src)
        if (!configured.succeeded) {
            throw ProvisionFailure(
                "llama_runtime_missing",
                configured.why("cmake configure", timeouts.configureMillis),
                ProvisionStep.LLAMA,
                false,
                configured.tail(),
            )
        }

        scope.step("compiling llama-server, llama-quantize and llama-perplexity (${source.jobs} jobs; this takes a while)")
        // Only the three required targets are built, in Release configuration, with the job count
        // reported by tool detection.
        val build = listOf(
            cmake,
            "--build", buildDir.path,
            "--config", "Release",
            "-j", "${source.jobs}",
            "--target", "llama-server", "llama-quantize", "llama-perplexity",
        )
        val built = commands.run(build, env, timeouts.buildMillis, src)
        if (!built.succeeded) {
            throw ProvisionFailure(
                "llama_runtime_missing",
                built.why("cmake --build", timeouts.buildMillis),
                ProvisionStep.LLAMA,
                false,
                built.tail(),
            )
        }

        // Best effort: the llama-tokenize build's result is not checked.
        commands.run(
            listOf(
                cmake, "--build", buildDir.path, "--config", "Release",
                "-j", "${source.jobs}", "--target", "llama-tokenize",
            ),
            env,
            timeouts.buildMillis,
            src,
        )

        val outputDir = File(buildDir, "bin")
        // Only the server is checked here. The other required binaries are checked later by
        // verify, which runs after this method returns.
        if (!File(outputDir, exe("llama-server")).isFile) {
            throw ProvisionFailure(
                "llama_runtime_missing",
                "the source build produced no ${exe("llama-server")} under $outputDir",
                ProvisionStep.LLAMA,
                false,
            )
        }

        // Copy the built files into a staging directory, then swap it in for the variant directory.
        val variantDir = layout.llamaVariantDir(tag, "${choice.key}-source")
        val staging = File(variantDir.parentFile, ".tmp-${choice.key}-src-${UUID.randomUUID()}")
        try {
            val bin = File(staging, "bin").apply { mkdirs() }
            File(staging, "lib").mkdirs()
            // Only regular files at the top level of the build output are copied, with their
            // attributes. Subdirectories are skipped. The lib directory stays empty, so the
            // library path points at an empty folder for source builds.
            outputDir.listFiles()?.filter { it.isFile }?.forEach { produced ->
                Files.copy(
                    produced.toPath(),
                    File(bin, produced.name).toPath(),
                    StandardCopyOption.COPY_ATTRIBUTES,
                )
            }
            makeExecutable(bin)
            // The same park-and-swap as the release install, so an existing source build for this
            // variant survives until the new one is in place.
            replaceDir(staging, variantDir)
        } finally {
            if (staging.exists()) staging.deleteRecursively()
        }
        // This is the "-source" directory, and ensureLocked derives bin and lib from it.
        return variantDir
    }

    /**
     * Fetch and extract the pinned llama.cpp source, idempotently: when the stored record
     * already names this tag and archive digest and the converter is present, nothing is
     * downloaded.
     *
     * @return the extracted source directory.
     * @throws ProvisionFailure when the archive has no converter or will not extract.
     */
    private suspend fun ProducerScope<ProvisionProgress>.sourceLocked(
        layout: TrainingLayout,
        pins: RuntimePins,
    ): String {
        val tag = pins.llamaCpp.tag
        val source = pins.llamaCpp.source
        val dir = layout.llamaSrcDir(tag)

        // Reuse needs the same tag, the same pinned archive digest and the converter files on
        // disk. A new digest for the same tag forces a fresh download.
        val current = store().read().llamaSource
        if (current != null && current.tag == tag && current.archiveSha256 == source.sha256 &&
            converterPresent(dir)
        ) {
            step("llama.cpp $tag source already extracted", touchStatus = false)
            return dir.path
        }

        step("downloading llama.cpp $tag source", touchStatus = false)
        // A fixed tarball name is used instead of one taken from the URL, so the archive lands in
        // a predictable place in downloads and is deleted below by that same path.
        val archive = fetch(
            layout = layout,
            asset = source,
            what = "llama.cpp $tag source",
            tarballName = "llama.cpp-$tag-src.tar.gz",
        )

        // Extract into a staging directory beside the destination; it is removed
        // whatever happens.
        val parent = dir.parentFile.also { it.mkdirs() }
        val staging = File(parent, ".tmp-src-${UUID.randomUUID()}")
        try {
            step("extracting llama.cpp $tag source", touchStatus = false)
            // Only the presence of stripPrefix matters here. Its value is not checked, and exactly
            // one leading path component is stripped.
            extract(archive, staging, if (source.stripPrefix != null) 1 else 0)

            // The converter must sit at the root of the extracted tree. If the strip setting does
            // not match the archive layout, extraction ends here with a CONVERT failure.
            if (!converterPresent(staging)) {
                throw ProvisionFailure(
                    "convert_runtime_failed",
                    "the llama.cpp $tag source archive has no convert_hf_to_gguf.py / gguf-py",
                    ProvisionStep.CONVERT,
                    false,
                )
            }

            replaceDir(staging, dir)
        } finally {
            if (staging.exists()) {
                staging.deleteRecursively()
            }
        }

        // The archive is deleted only after a successful swap. When extraction fails, the thrown
        // failure skips this line and the archive stays.
        archive.delete()

        val now = clock().toString()
        // The ledger is written last, so a record always points at a tree that finished extracting
        // and passed the converter check.
        store().update(now) { state ->
            state.copy(
                llamaSource = LlamaSourceRecord(
                    tag = tag,
                    dir = dir.path,
                    archiveSha256 = source.sha256,
                    installedAt = now,
                ),
            )
        }

        return dir.path
    }

    // Both the converter script and the gguf-py directory must be present. Either one alone does
    // not count.
    private fun converterPresent(dir: File): Boolean =
        File(dir, "convert_hf_to_gguf.py").isFile && File(dir, "gguf-py").isDirectory

    /**
     * Checks that every required binary is present, that `llama-server` starts and (for a
     * release build) reports the pinned build number, and that it lists the expected device.
     */
    private suspend fun verify(
        bin: File,
        lib: File,
        choice: VariantChoice.Chosen,
        build: String,
        pins: RuntimePins,
    ): Verification {
        // Reports every missing binary at once, not just the first.
        val missing = REQUIRED_BINARIES.filterNot { binary(bin, it).isFile }
        if (missing.isNotEmpty()) {
            return Verification.Failed("required llama.cpp binaries are missing: " + missing.joinToString())
        }

        val server = binary(bin, "llama-server").path
        // The library path entries are added onto the full base environment, so on a key clash the
        // llama-specific value wins.
        val env = libraryEnvFor(bin, lib).let { ChildEnv.builder(parentEnv, os).build() + it }

        val version = commands.run(listOf(server, "--version"), env, timeouts.versionMillis)
        if (!version.succeeded) {
            return Verification.Failed(
                version.why("llama-server --version", timeouts.versionMillis) +
                    " (a missing shared library or runtime means the binary cannot load on this host)",
                version.tail(),
            )
        }
        // The version text is read from both streams, stderr first, so it is found wherever the
        // binary prints it.
        val versionText = version.stderrTail + "\n" + version.stdout
        val versionLine = versionText.lineSequence()
            .firstOrNull { it.trim().startsWith("version:") }
            ?.trim()

        // Build-number matching applies only to release builds. A source build reports whatever
        // the checked-out source produces.
        if (build == "release") {
            val expected = pins.llamaBuildNumber()
            val found = LlamaOutput.buildNumber(versionText)
            // A mismatch fails only when both numbers are known. A missing pin build number or
            // unparseable output passes.
            if (expected != null && found != null && found != expected) {
                return Verification.Failed(
                    "llama-server reports build " + found + ", but the pin is " + pins.llamaCpp.tag,
                )
            }
        }

        // Runs the same server binary and environment as the version check. A failure here blocks
        // the install even for variants that expect no device.
        val list = commands.run(listOf(server, "--list-devices"), env, timeouts.listDevicesMillis)
        if (!list.succeeded) {
            return Verification.Failed(
                list.why("llama-server --list-devices", timeouts.listDevicesMillis),
                list.tail(),
            )
        }
        val devices = LlamaOutput.parseDevices(list.stdout + "\n" + list.stderrTail)
        // Variants pinned without an expected device pass on the device list alone and report no
        // device.
        val expect = choice.pins.expectDevice ?: return Verification.Ok(versionLine, null)

        // The first listed device that matches the expectation is reported. The failure message
        // names what was listed, so the user sees why the match failed.
        val device = devices.firstOrNull { LlamaOutput.matchesExpected(expect, it) }
            ?: return Verification.Failed(
                "llama-server --list-devices shows no " + expect + " device" +
                    (
                        if (devices.isEmpty()) {
                            " (it listed none)"
                        } else {
                            " (it listed: " + devices.joinToString { it.name } + ")"
                        }
                        ),
                list.tail(),
            )
        return Verification.Ok(versionLine, device)
    }

    // -- provisioning ---------------------------------------------------------------------

    /** Fetches the pinned llama.cpp source tree for the converter; the caller holds the provision lock. */
    private suspend fun ProducerScope<ProvisionProgress>.ensureSourceWork(layout: TrainingLayout) {
        // Pins are required here too. A missing pins file becomes a bundle_corrupt failure and
        // reaches the user through ensureSource's catch.
        val dir = sourceLocked(layout, requirePins())
        send(ProvisionProgress.Done("llama.cpp source at $dir"))
    }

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
        // Without tarballName the file name comes from fileName(url), the same name
        // removeDownloads later deletes.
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
        // Deletes by derived name only. A missing file is ignored, because File.delete returns
        // false rather than throwing.
        assets.forEach { File(layout.downloadsDir, fileName(it.url)).delete() }
    }

    // Only IOExceptions are turned into a fetch failure. Any other exception from extraction
    // reaches ensure's generic catch.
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
        // Only macOS marks downloaded files with the quarantine attribute, so other platforms
        // return at once.
        if (os != DesktopOs.MACOS) return
        val attempt = commands.run(
            listOf("xattr", "-r", "-d", "com.apple.quarantine", dir.path),
            ChildEnv.base(parentEnv, os),
            timeouts.quarantineMillis,
        )
        // "No such xattr" means there was nothing to clear. Any other failure is logged at info
        // level, capped at 200 characters, and never fails the install.
        if (!attempt.succeeded && !attempt.stderrTail.contains("No such xattr")) {
            Logger.i("LlamaCppProvisioner", "xattr -d com.apple.quarantine on $dir: ${attempt.stderrTail.take(200)}")
        }
    }

    /** Library search path for the llama.cpp children, built from the bin and lib dirs. */
    private fun libraryEnvFor(bin: File, lib: File): Map<String, String> {
        // The full child environment is built with the llama library path added, and then only one
        // variable is kept from it.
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
        // Empty when the builder set no value for this OS's search-path variable.
        return env[key]?.let { mapOf(key to it) } ?: emptyMap()
    }

    // -- state writes ---------------------------------------------------------------------

    /** Stores [rec] as the llama.cpp record of the runtime state. */
    private suspend fun record(layout: TrainingLayout, rec: LlamaRecord) {
        val store = store(layout)
        // Only the llama field is replaced. The source record and profiles in the same state are
        // kept as they are.
        store.update(clock().toString()) { it.copy(llama = rec) }
    }

    // Every step is sent to the collector. The status is changed only when touchStatus is true,
    // which the source-only path turns off.
    private suspend fun ProducerScope<ProvisionProgress>.step(message: String, touchStatus: Boolean = true) {
        val progress = ProvisionStep.LLAMA.progress(message)
        if (touchStatus) {
            _status.value =
                LlamaToolchainStatus.Provisioning(progress)
        }
        send(progress)
    }

    // Always marks the install as verified, because it is only called after a passing
    // verification.
    private fun ready(tag: String, variant: String, device: String?) {
        _status.value =
            LlamaToolchainStatus.Ready(tag, variant, device, true)
    }

    /** Ready only if the recorded runtime matches the pinned tag, was verified and its
     *  llama-server binary is still on disk. */
    private fun initialStatus(): LlamaToolchainStatus {
        // runCatching keeps the constructor from throwing on unreadable pins or state. Any such
        // error starts the status as Absent.
        val pinned = runCatching { currentPins() }.getOrNull() ?: return LlamaToolchainStatus.Absent
        val rec = runCatching { store().read().llama }.getOrNull()
            ?.takeIf { it.tag == pinned.llamaCpp.tag }
            ?: return LlamaToolchainStatus.Absent
        // Only llama-server is checked here, while paths() needs all three binaries. A partly
        // deleted install can therefore start as Ready and still return null paths.
        return if (rec.verified && binary(File(rec.binDir), "llama-server").isFile) {
            LlamaToolchainStatus.Ready(rec.tag, rec.variant, rec.device, true)
        } else {
            LlamaToolchainStatus.Absent
        }
    }

    // Unlike currentPins, missing pins are a hard failure here, reported as a corrupt bundle under
    // the LLAMA step.
    internal fun requirePins(): RuntimePins =
        currentPins() ?: throw ProvisionFailure(
            "bundle_corrupt",
            "the trainer bundle carries no usable pins.json; reinstall Exampleco AI",
            ProvisionStep.LLAMA,
            false,
        )

    // Only the two known pin errors become null with a warning. Any other exception from the pins
    // lambda propagates.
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

    // The layout is read fresh by default, so the ledger path follows the current layout on every
    // call.
    private fun store(layout: TrainingLayout = layout()): RuntimeStateStore = RuntimeStateStore(layout.runtimeJson)

    private fun binary(bin: File, name: String): File = File(bin, exe(name))

    // Example: "llama-server" becomes "llama-server.exe" on Windows and stays unchanged elsewhere.
    private fun exe(name: String): String = if (os == DesktopOs.WINDOWS) "$name.exe" else name

    // Records this process id, the operation label and the start time in the lock's holder file.
    // The label is put in without escaping, and the callers pass only fixed strings.
    private fun holderJson(what: String): String =
        """{"pid":${ProcessHandle.current().pid()},"what":"$what","since":"${clock()}"}"""

    private fun makeExecutable(dir: File) {
        // Windows has no executable bit, so there is nothing to set.
        if (os == DesktopOs.WINDOWS) return
        // ownerOnly=false marks every file as executable for all users, not only the owner.
        dir.walkTopDown().filter { it.isFile }.forEach { it.setExecutable(true, false) }
    }

    /** The outcome of verifying an installed build. */
    private sealed interface Verification {
        /**
         * Both fields may be null: the version line when no "version:" line was printed, and the
         * device when the variant expects none.
         */
        data class Ok(val version: String?, val device: LlamaDevice?): Verification
        /**
         * tail carries command output for display and is null for checks that ran no command, such
         * as missing binaries.
         */
        data class Failed(val message: String, val tail: String? = null): Verification
    }
}
