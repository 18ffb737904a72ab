/*
 * Provisions and reports a local Python training runtime: a channelFlow takes a cross-process file
 * lock, then an inner Run walks fixed steps (admission with a disk budget, pinned uv, managed
 * CPython, trainer bundle extraction, per-profile venv, hash-locked sync, device assertion,
 * llama.cpp and converter setup, micro-train probe, record), sending ProvisionProgress events as
 * it goes. Every step reads and updates the runtime JSON through RuntimeStateStore. Step markers
 * in each ProfileRecord let a later run skip finished work, or redo a sync whose marker was
 * cleared. The status StateFlow is rebuilt from that persisted state by statusFromState and
 * overwritten by steps, failures and bundle checks. launchFor and runShort only use profiles that
 * launchable accepts, and verifyOnOwnerStart compares the recorded trainer tree with the bundle
 * manifest, extracting an upgrade or recording corruption under the same lock.
 */
package com.seldaro.ai.training.runtime

import androidx.compose.runtime.internal.StabilityInferred
import com.russhwolf.settings.Settings
import com.seldaro.ai.engine.inference.InferenceCapabilityProvider
import com.seldaro.ai.platform.AppDirsEnvironment
import com.seldaro.ai.platform.CrossProcessFileLock
import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.platform.LockAttempt
import com.seldaro.ai.platform.LockUnavailableException
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.freeDiskSpaceBytes
import com.seldaro.ai.runtime.ArchiveExtract
import com.seldaro.ai.runtime.FetchProgress
import com.seldaro.ai.runtime.FetchResult
import com.seldaro.ai.runtime.VerifiedArtifactFetcher
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.RuntimeStatus
import com.seldaro.ai.training.ShortRunResult
import com.seldaro.ai.training.TrainerLaunch
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.probe.CapabilityService
import com.seldaro.ai.training.probe.CommandRunner
import com.seldaro.ai.training.probe.HostHints
import com.seldaro.ai.training.probe.HostPlatform
import com.seldaro.ai.training.probe.HostProbe
import com.seldaro.ai.training.probe.ProbeReport
import com.seldaro.ai.training.probe.TrainerInvocation
import com.seldaro.ai.training.probe.VenvProbe
import com.seldaro.ai.training.probe.VenvProbeOutcome
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * Every collaborator is injectable, and the defaults build the real probe, fetcher and command
 * runner. parentEnv feeds dev-override detection, the Windows path facts and the uv tool's
 * environment. clock stamps every time written to state and the lock holder JSON, so a fixed clock
 * gives repeatable records.
 */
class RuntimeProvisioner(
    private val dirs: TrainingDirs,
    private val capabilityService: CapabilityService,
    private val bundle: TrainerBundle = TrainerBundle(),
    private val llama: LlamaCppProvisioner? = null,
    private val hostProbe: HostProbe = HostProbe(),
    private val pinsProvider: () -> RuntimePins? = { RuntimePins.fromBundle(bundle) },
    private val venvProbe: VenvProbe = VenvProbe(),
    private val fetcher: VerifiedArtifactFetcher = VerifiedArtifactFetcher(),
    private val commands: CommandRunner = CommandRunner.Default,
    private val platform: HostPlatform = HostPlatform.current(),
    private val parentEnv: Map<String, String> = System.getenv(),
    private val windowsFacts: (HostHints) -> WindowsPathFacts = { h -> windowsFactsFor(parentEnv, h) },
    private val freeSpace: (File) -> Long? = { f -> freeSpaceOf(f) },
    private val timeouts: ProvisionTimeouts = ProvisionTimeouts(),
    private val clock: () -> Instant = { Instant.now() },
) : TrainerRuntime {

    // Drives each OS-specific branch: long-path relocation, the uv binary name, the venv
    // interpreter layout, the --no-registry flag and the executable bit.
    private val os: DesktopOs = platform.desktopOs

    // Seeded from the persisted state when the object is built, so a fresh process reports Ready,
    // Failed or Absent before any provisioning runs.
    private val _status = MutableStateFlow(statusFromState())
    override val status: StateFlow<RuntimeStatus> = _status.asStateFlow()

    override suspend fun capabilities(refresh: Boolean): CapabilityReport =
        capabilityService.report(refresh)

    override fun specSchemaJson(): String {
        // With a dev bundle override, prefer the schema kept next to the override directory.
        val override = TrainerBundle.devOverride(parentEnv)
        if (override != null) {
            // For an override directory /src/trainer this reads
            // /src/schema/training-spec.v1.schema.json.
            val sibling = File(File(override.parentFile, "schema"), "training-spec.v1.schema.json")
            if (sibling.isFile) return sibling.readText(Charsets.UTF_8)
        }
        // Used when there is no override, or when the override has no sibling schema file.
        return bundle.readSchema()
    }

    override fun specExample(name: String): String? = bundle.readExample(name)

    /** Provisions the runtime without building llama.cpp. */
    override fun provision(profile: String?): Flow<ProvisionProgress> =
        provision(profile, buildLlamaCpp = false)

    // step always holds the last step passed to Run.begin, because begin calls the emit callback
    // first. The generic catch below uses it to name the failing step and pick the failure code.
    // The flow runs on Dispatchers.IO because every step does blocking file and process work.
    fun provision(profile: String?, buildLlamaCpp: Boolean): Flow<ProvisionProgress> = channelFlow {
        var step = ProvisionStep.ADMISSION
        val emit: (ProvisionStep) -> Unit = { step = it }

        try {
            send(ProvisionStep.ADMISSION.progress("inspecting the host"))
            // The hints are taken once and reused for relocation, profile resolution, the device
            // probe key and the Windows path facts.
            val hints = hostProbe.probe()
            // Relocate before the lock is acquired.
            relocateIfNeeded(hints)

            // Read after relocation so the layout, and with it the lock file, reflect a moved
            // training root.
            val layout = dirs.layout()
            val fileLock = LlamaCppProvisioner.provisionLock(layout)
            // A null profile is labelled "auto" in the holder JSON, the same label Run uses until
            // admission resolves a profile.
            val holderMeta = holderJson(profile ?: "auto")
            run {
                // The peek only runs when the runtime directory exists or can be made. Otherwise
                // it is skipped and withLock below reports the problem.
                if (layout.runtimeDir.isDirectory || layout.runtimeDir.mkdirs()) {
                    // Peek at the lock so a waiting caller learns who holds it.
                    when (val initial = fileLock.tryAcquire()) {
                        is LockAttempt.Acquired -> initial.handle.release()
                        is LockAttempt.Held ->
                            send(
                                ProvisionStep.ADMISSION.progress(
                                    "waiting for another provisioning of ${layout.root} to finish" +
                                        initial.holderJson?.let { " ($it)" }.orEmpty(),
                                ),
                            )
                        else -> {}
                    }
                }
            }
            // Everything that writes state in this run happens inside this lock. A
            // LockUnavailableException thrown here lands in the catch further down as a retryable
            // failure at the current step.
            fileLock.withLock(holderJson = holderMeta) {
                provisionUnderLock(emit, hostHints = hints, profile = profile, buildLlamaCpp = buildLlamaCpp)
            }
        } catch (failure: ProvisionFailure) {
            // The failure is persisted and the status set before the Failed event goes out, so a
            // collector that reads status after the event sees the failure.
            recordFailure(failure)
            send(failure.toProgress())
        } catch (e: CancellationException) {
            // Restore the status from the persisted state before propagating the cancellation.
            _status.value = statusFromState()
            // Rethrowing keeps cancellation cooperative. No Failed event is sent and lastFailure
            // is not written for a cancelled run.
            throw e
        } catch (e: LockUnavailableException) {
            // A lock that cannot be taken is reported as a retryable venv_create_failed at
            // whatever step was last begun, normally ADMISSION.
            val failure =
                ProvisionFailure("venv_create_failed", "cannot take the provision lock: ${e.message}", step, true)
            recordFailure(failure)
            send(failure.toProgress())
        } catch (e: Exception) {
            // Any other exception becomes a retryable failure whose code depends on the step, as
            // mapped in unexpected.
            val failure = unexpected(step, e)
            recordFailure(failure)
            send(failure.toProgress())
        }
    }.flowOn(Dispatchers.IO)


    /**
     * The launch spec to train [profile]; null when the profile is not recorded, is not
     * launchable, or no trainer tree is known (neither a dev override nor a published tree).
     */
    override fun launchFor(profile: String): TrainerLaunch? {
        // Reads the persisted state fresh on every call, so a launch reflects the latest
        // provisioning without restarting.
        val layout = dirs.layout()
        val state = RuntimeStateStore(layout.runtimeJson).read()
        val rec = state.profiles[profile] ?: return null
        if (!launchable(rec, state)) return null
        // A dev override wins over the recorded trainer directory. With neither, there is no
        // trainer tree to put on the Python path.
        val trainerDir = TrainerBundle.devOverride(parentEnv)?.path
            ?: state.trainer?.dir
            ?: return null
        // llama paths are present only when a LlamaCppProvisioner was injected.
        return TrainerLaunch(
            python = rec.python,
            pythonPath = trainerDir,
            profile = profile,
            lockSha256 = rec.lockSha256,
            extraEnv = extraEnvFor(rec),
            llama = llama?.paths(),
        )
    }

    /**
     * A short trainer run for the training server. Runs against the recorded active profile when
     * it is launchable, otherwise against the first launchable training profile.
     */
    override suspend fun runShort(
        args: List<String>,
        stdin: String?,
        timeoutMillis: Long,
    ): ShortRunResult {
        val layout = dirs.layout()
        val state = RuntimeStateStore(layout.runtimeJson).read()
        // The recorded active profile is tried first, then each training profile in order. For an
        // active "x" the order is x, then TRAINING_PROFILES, possibly naming x again, which is
        // harmless because firstOrNull stops at the first launchable record. Names with no record
        // are dropped by mapNotNull.
        val profile = (listOfNotNull(state.activeProfile) + ProfileResolver.TRAINING_PROFILES)
            .asSequence()
            .mapNotNull { state.profiles[it] }
            .firstOrNull { launchable(it, state) }
            ?: return ShortRunResult(
                exitCode = null,
                stdout = "",
                stderrTail = "runtime_not_provisioned: no training runtime is provisioned on " +
                    "this host; run `acmeai train setup`",
                timedOut = false,
                durationMillis = 0,
            )

        // The non-null assertion holds: launchable only returns true without a trainer record when
        // a dev override is set, and then the override path is taken first.
        val trainerDir = TrainerBundle.devOverride(parentEnv)?.path
            ?: state.trainer!!.dir
        // The working directory is the runtime directory, not the caller's, matching the launch
        // spec's environment (extraEnvFor) and the shared hfHome.
        val invocation = TrainerInvocation(
            python = File(profile.python),
            pythonPath = trainerDir,
            hfHome = layout.hfHome,
            extraEnv = extraEnvFor(profile),
            workingDir = layout.runtimeDir,
        )
        // Unlike the converter import check and torchBuild, which pass offline = true, a short run
        // gets the environment built with offline = false.
        val out = commands.run(
            argv = venvProbe.argv(invocation.python, args),
            env = venvProbe.env(invocation, offline = false),
            timeoutMillis = timeoutMillis,
            workingDir = layout.runtimeDir,
            stdin = stdin,
        )
        // A timed-out run reports a null exit code whatever the runner returned, and a spawn error
        // replaces the stderr tail with a readable cause.
        return ShortRunResult(
            exitCode = if (out.timedOut) null else out.exitCode,
            stdout = out.stdout,
            stderrTail = out.spawnError?.let { "cannot start the trainer: $it" } ?: out.stderrTail,
            timedOut = out.timedOut,
            durationMillis = out.durationMillis,
        )
    }

    /**
     * Owner-start trainer-tree verification, run on the IO dispatcher. A manifest tree hash that
     * differs from the published one extracts the new tree instead of verifying the old one.
     */
    suspend fun verifyOnOwnerStart(): BundleCheck? = withContext(Dispatchers.IO) {
        // Returns null when nothing was checked: a dev override, no recorded trainer, or an
        // upgrade whose extraction was deferred or failed on IO.
        verifyTrainerTree()
    }

    private suspend fun verifyTrainerTree(): BundleCheck? {
        if (TrainerBundle.devOverride(parentEnv) != null) return null   // dev roots are never verified
        val layout = dirs.layout()
        val store = RuntimeStateStore(layout.runtimeJson)
        val published = store.read().trainer ?: return null  // not provisioned: nothing to verify
        val lock = LlamaCppProvisioner.provisionLock(layout)
        // An unreadable manifest is recorded as corruption of the published tree, naming
        // MANIFEST.json and the reason.
        val manifest = try {
            bundle.manifest()
        } catch (e: BundleCorruptException) {
            return recordBundleCheck(
                layout,
                BundleCheck.Corrupt(File(published.dir), listOf("MANIFEST.json (${e.message})"), emptyList(), emptyList()),
            )
        }
        if (published.treeSha256 != manifest.treeSha256) {   // upgrade detected
            return extractUpgrade(layout, lock)
        }
        // The tree hashes match, so the files on disk are checked against the manifest rather than
        // replaced.
        val treeDir = File(published.dir)
        val check = bundle.verify(treeDir)
        return recordBundleCheck(layout, check)
    }

    // Waits at most 2000 ms for the provisioning lock. On success it writes a new TrainerRecord
    // and clears any bundle-check record, then returns Ok with the manifest's file count. Waiting
    // longer is avoided, and the upgrade is retried on the next owner start.
    private suspend fun extractUpgrade(layout: TrainingLayout, lock: CrossProcessFileLock): BundleCheck? {
        return try {
            lock.withLock(timeoutMillis = 2_000) {
                val extracted = bundle.extract(layout)
                val m = extracted.manifest
                val now = now()
                RuntimeStateStore(layout.runtimeJson).update(now) { state ->
                    state.copy(
                        trainer = TrainerRecord(
                            version = m.trainerVersion,
                            protocol = m.protocol,
                            specRevision = m.specRevision,
                            treeSha256 = m.treeSha256,
                            dir = extracted.dir.path,
                            extractedAt = now,
                        ),
                        bundleCheck = null,
                    )
                }
                // A new tree hash changes what launchable accepts, so the status is recomputed
                // rather than set to Ready.
                _status.value = statusFromState()
                BundleCheck.Ok(extracted.dir, m.files.size)
            }
        } catch (e: LockUnavailableException) {
            // Another holder has the provisioning lock; the upgrade is deferred.
            Logger.i("RuntimeProvisioner",
                "trainer upgrade extraction deferred (provisioning in progress): ${e.message}")
            null
        } catch (e: BundleCorruptException) {
            // The corrupt classpath bundle is recorded against the trainer root, since no
            // extracted directory exists for it.
            recordBundleCheck(
                layout,
                BundleCheck.Corrupt(layout.trainerRoot, listOf(e.message ?: "the classpath bundle"), emptyList(), emptyList()),
            )
        } catch (e: IOException) {
            // An IO failure leaves the stored state untouched and returns null. The status is
            // refreshed so it reflects the state as it stands.
            Logger.w("RuntimeProvisioner", "cannot extract the upgraded trainer under ${layout.trainerRoot}: ${e.message}")
            _status.value = statusFromState()
            null
        }
    }



    // Persists the check result when the lock is free within 2000 ms and always updates the
    // observable status, then hands the same check back to the caller.
    private suspend fun recordBundleCheck(
        layout: TrainingLayout,
        check: BundleCheck,
    ): BundleCheck {
        val lock = LlamaCppProvisioner.provisionLock(layout)
        try {
            // A short wait: verification runs at owner start and must not block on a long
            // provisioning run.
            lock.withLock(2000L) {
                val now = now()
                val store = RuntimeStateStore(layout.runtimeJson)
                store.update(now) { state ->
                    when (check) {
                        is BundleCheck.Ok -> state.copy(bundleCheck = null)
                        is BundleCheck.Corrupt -> state.copy(
                            bundleCheck = FailureRecord(
                                code = "bundle_corrupt",
                                message = corruptMessage(check),
                                step = ProvisionStep.TRAINER.wire,
                                retryable = false,
                                at = now,
                            ),
                        )
                    }
                }
            }
        } catch (e: LockUnavailableException) {
            // Never clobber an in-progress provisioning state.json.
            Logger.w("RuntimeProvisioner", "bundle check not recorded (provisioning in progress): ${e.message}")
        }
        // The observable status follows the check even when it could not be recorded.
        _status.value = when (check) {
            is BundleCheck.Corrupt -> RuntimeStatus.Failed("bundle_corrupt", corruptMessage(check), retryable = false)
            else -> statusFromState()
        }
        // Returned unchanged, so the caller sees the verification result whether or not it was
        // persisted.
        return check
    }

    /**
     * One provisioning run's state and progress sink.
     */

        /**
         * Per-stream state shared by the provisioning steps.
         */




    /** Which wheel set the CUDA/ROCm build installed. */
    private enum class TorchBuild { CPU_ONLY, ACCELERATOR, MISSING, UNKNOWN }

    /**
     * One provisioning run; holds the progress emitter, the layout and the
     * state store.
     */




    /**
     * Windows only: when long paths are disabled and the training root is too long or not ASCII,
     * the training root is relocated, or provisioning fails if that is not possible.
     */
    private suspend fun ProducerScope<ProvisionProgress>.relocateIfNeeded(hints: HostHints) {
        // Only Windows has the long-path limit this guards against.
        if (os != DesktopOs.WINDOWS) return
        // NotNeeded continues silently, Relocated continues with a warning naming both roots, and
        // PathTooLong stops admission with a non-retryable path_too_long.
        when (val outcome = dirs.relocateForLongPaths(windowsFacts(hints))) {
            is LongPathOutcome.NotNeeded -> Unit
            is LongPathOutcome.Relocated -> send(
                ProvisionProgress.Warning(
                    code = "training_root_relocated",
                    message =
                        "Windows long paths are disabled and ${outcome.from} is too long or not ASCII; " +
                            "the training root moved to ${outcome.to} (recorded in Settings training_root_dir)",
                ),
            )
            is LongPathOutcome.PathTooLong -> throw ProvisionFailure(
                code = "path_too_long",
                message = outcome.message,
                step = ProvisionStep.ADMISSION,
                retryable = false,
            )
        }
    }

    /**
     * A profile is launchable when sync is committed, its venv python exists, its lock matches the
     * bundle lock and, outside a DEV override, the recorded trainer matches the bundle tree.
     */
    private fun launchable(rec: ProfileRecord, state: RuntimeState): Boolean {
        // Example: a record with SYNC marked whose venv python was deleted is not launchable, so
        // it is never handed to a trainer.
        if (!(rec.done(ProvisionStep.SYNC.wire) && File(rec.python).isFile)) return false
        // A bundle whose manifest cannot be read makes every profile unlaunchable instead of
        // throwing.
        val manifest = runCatching { bundle.manifest() }.getOrNull() ?: return false
        // Compares the recorded lock hash with the bundle's current one. After an app update that
        // changes a lock, the old profile stops being launchable until it is reprovisioned.
        if (manifest.file("locks/${rec.lock}")?.sha256 != rec.lockSha256) return false
        // A DEV override skips the recorded-trainer checks.
        if (TrainerBundle.devOverride(parentEnv) != null) return true
        // Outside an override, a usable profile needs a trainer record, no stored bundle-check
        // failure, a tree hash equal to the manifest's and an existing trainer directory.
        val trainer = state.trainer ?: return false
        return state.bundleCheck == null &&
            trainer.treeSha256 == manifest.treeSha256 &&
            File(trainer.dir).isDirectory
    }

    /** Extra child-process environment (ptxas when the probe required it). */
    private fun extraEnvFor(rec: ProfileRecord): Map<String, String> = LinkedHashMap<String, String>().also {
        it["PYTHONSAFEPATH"] = "1" // block CWD import shadowing
        // The flag comes from the stored probe JSON. A profile that was never probed, or whose
        // probe failed, gets no ptxas override.
        val needsPtxas = rec.probe?.let { probe -> ProbeReport.fromJson(probe).needsTritonPtxasPath } ?: false
        // A fixed path; the variable is set only when the probe asked for it and that file exists
        // on this host.
        val ptxas = File("/usr/local/cuda/bin/ptxas")
        if (needsPtxas && ptxas.isFile) {
            it["TRITON_PTXAS_PATH"] = ptxas.path
        }
    }

    // Precedence: a stored bundle-check failure (outside a dev override), then Ready for a
    // launchable active profile, then the last recorded failure, then Absent.
    private fun statusFromState(): RuntimeStatus {
        // An unreadable state file is treated as an empty default state rather than raising from a
        // status read.
        val state = runCatching { RuntimeStateStore(dirs.layout().runtimeJson).read() }.getOrElse { RuntimeState() }
        // A stale bundle-check failure must not hide a usable DEV override.
        if (TrainerBundle.devOverride(parentEnv) == null) {
            // A failed bundle check is never reported as retryable.
            state.bundleCheck?.let { return RuntimeStatus.Failed(it.code, it.message, retryable = false) }
        }
        // Report ready only when the active profile is launchable; an error while checking counts
        // as not launchable.
        val active = state.activeProfile?.let { state.profiles[it] }
        // An active profile that is not launchable falls through to lastFailure or Absent.
        if (active != null && runCatching { launchable(active, state) }.getOrDefault(false)) {
            return RuntimeStatus.Ready(
                active.profile,
                state.trainer?.version ?: "unknown",
                active.lockSha256,
                devOverride = TrainerBundle.devOverride(parentEnv) != null,
            )
        }
        // Reached only when the active profile is missing or unusable, so a deferred failure
        // stored beside a working profile does not hide Ready.
        state.lastFailure?.let { return RuntimeStatus.Failed(it.code, it.message, it.retryable) }
        return RuntimeStatus.Absent
    }


    // uv venvs put the interpreter under Scripts\python.exe on Windows and bin/python elsewhere.
    private fun venvPython(venvDir: File): File =
        if (os == DesktopOs.WINDOWS) File(File(venvDir, "Scripts"), "python.exe")
        else File(File(venvDir, "bin"), "python")



    /** JSON describing the current lock holder (pid, profile and start time). */
    private fun holderJson(profile: String): String {
        // Example: pid 1234 and profile a"b give {"pid":1234,"profile":"ab","since":...} with the
        // clock's Instant text, since removing quotes keeps the hand-built JSON well formed.
        val pid = ProcessHandle.current().pid()
        val safeProfile = profile.replace("\"", "")
        return """{"pid":$pid,"profile":"$safeProfile","since":"${clock()}"}"""
    }

    /** Runs the provisioning steps of one [Run]; the caller holds the provision lock. */
    private suspend fun ProducerScope<ProvisionProgress>.provisionUnderLock(
        onStep: (ProvisionStep) -> Unit,
        hostHints: HostHints,
        profile: String?,
        buildLlamaCpp: Boolean,
    ) {
        // A new Run per call gives each provisioning its own state store, profile label and
        // progress sink.
        Run(this, dirs.layout(), hostHints, onStep).execute(profile, buildLlamaCpp)
    }

    /** Current clock time as a string. */
    private fun now(): String = clock().toString()

    /** Best-effort failure record (logged when the lock cannot be taken). */
    private suspend fun recordFailure(failure: ProvisionFailure) {
        // When the layout cannot even be resolved, nothing is persisted and only the in-memory
        // status changes.
        val layout = runCatching { dirs.layout() }.getOrNull()
        if (layout != null && layout.runtimeDir.isDirectory) {
            try {
                // Called with 0 as the wait, so the record is written only when the lock can be
                // taken at once; otherwise it is logged and skipped.
                LlamaCppProvisioner.provisionLock(layout).withLock(0) {
                    val now = now()
                    RuntimeStateStore(layout.runtimeJson).update(now) { s ->
                        s.copy(
                            lastFailure = FailureRecord(
                                code = failure.code, message = failure.message,
                                step = failure.step.wire, retryable = failure.retryable, at = now,
                            ),
                        )
                    }
                }
            } catch (e: LockUnavailableException) {
                Logger.w("RuntimeProvisioner", "provisioning failure not recorded: ${e.message}")
            }
        }
        // Example: a failed attempt to set up a second profile while the active one still works
        // leaves the status Ready. The failure is still stored as lastFailure and sent as a Failed
        // event.
        val fallback = statusFromState()
        _status.value = if (fallback is RuntimeStatus.Ready) fallback else RuntimeStatus.Failed(
            code = failure.code, message = failure.message, retryable = failure.retryable,
        )
    }

    /** Maps an unexpected exception at [step] to a retryable failure. */
    private fun unexpected(step: ProvisionStep, e: Exception): ProvisionFailure {
        // Each step maps to one code. Example: an unexpected exception during VENV or RECORD gives
        // venv_create_failed, and one during ASSERT gives lock_sync_failed.
        val code = when (step) {
            ProvisionStep.ADMISSION -> "insufficient_disk"
            ProvisionStep.UV -> "download_failed"
            ProvisionStep.PYTHON -> "python_install_failed"
            ProvisionStep.TRAINER, ProvisionStep.VENV, ProvisionStep.RECORD -> "venv_create_failed"
            ProvisionStep.SYNC, ProvisionStep.ASSERT, ProvisionStep.PROBE -> "lock_sync_failed"
            ProvisionStep.LLAMA -> "llama_fetch_failed"
            ProvisionStep.CONVERT -> "convert_runtime_failed"
        }
        Logger.e("RuntimeProvisioner", "provisioning step ${step.wire} failed unexpectedly", e)
        // The message reads like "sync: IllegalStateException: <message>" and is always retryable,
        // unlike most classified failures.
        return ProvisionFailure(
            code = code, message = "${step.wire}: ${e::class.simpleName}: ${e.message}",
            step = step, retryable = true,
        )
    }

    /** User-facing message for a fingerprint mismatch. */
    private fun corruptMessage(check: BundleCheck.Corrupt): String =
        "the extracted trainer at ${check.dir} no longer matches the app's bundle " +
            "(${check.describe()}); run `seldaro train setup` to re-extract it"



    companion object {
        /**
         * Builds the shared graph: one TrainingDirs, bundle, host probe and lazily read pins serve
         * the llama provisioner, the capability service and this provisioner alike.
         */
        fun create(
            settings: Settings?,
            inference: InferenceCapabilityProvider? = null,
            environment: AppDirsEnvironment = AppDirsEnvironment.System,
        ): TrainingRuntimeGraph {
            val dirs = TrainingDirs(environment, settings)
            val bundle = TrainerBundle()
            // Bundle pins are resolved lazily; null when they cannot be read.
            val pins = lazy { runCatching { RuntimePins.fromBundle(bundle) }.getOrNull() }
            val host = HostProbe()
            val llama = LlamaCppProvisioner(
                layout = { dirs.layout() },
                pins = { pins.value },
                hostProbe = host,
            )
            val capabilities = CapabilityService(
                capabilityDirProvider = { dirs.root() },
                pinsProvider = { pins.value },
                bundle = bundle,
                hostProbe = host,
                llamaCpp = llama,
                inference = inference,
                settings = settings,
            )
            // The remaining collaborators keep their defaults, including the host platform,
            // environment and system clock.
            val provisioner = RuntimeProvisioner(
                dirs = dirs,
                capabilityService = capabilities,
                bundle = bundle,
                llama = llama,
                hostProbe = host,
                pinsProvider = { pins.value },
            )
            // Everything built above is exposed so callers share the same instances.
            return TrainingRuntimeGraph(dirs, bundle, llama, capabilities, provisioner)
        }

        /**
         * Builds the facts the relocation check needs from the host hints and the parent
         * environment.
         */
        private fun windowsFactsFor(
            parentEnv: Map<String, String>,
            hints: HostHints,
        ): WindowsPathFacts {
            val longPathsEnabled = hints.longPathsEnabled
            // Matches the variable name in any letter case, so SYSTEMDRIVE or systemdrive is found
            // as well. Absent, systemDrive is null.
            val systemDrive = parentEnv.entries
                .firstOrNull { (key, _) -> key.equals("SystemDrive", ignoreCase = true) }
                ?.value
            return WindowsPathFacts(
                longPathsEnabled = longPathsEnabled,
                systemDrive = systemDrive,
            )
        }

        /** Free space on the volume holding [file], or null when unknown. */
        private fun freeSpaceOf(file: File): Long? =
            freeDiskSpaceBytes(file.path)

        /** The record for [name] in [state], or null if absent. */
        private fun profileFor(state: RuntimeState, name: String): ProfileRecord? =
            state.profiles[name]

    }
    // Holds one provisioning's progress sink, layout, host hints and step callback. Its methods
    // must run in the order execute uses, since each one reads what the earlier steps recorded.
    inner class Run(
        val out: ProducerScope<ProvisionProgress>,
        private val layout: TrainingLayout,
        private val hints: HostHints,
        private val onStep: (ProvisionStep) -> Unit,
    ) {
        /**
         * Each read and update goes through this store, so steps see one another's writes within
         * the run.
         */
        private val store = RuntimeStateStore(layout.runtimeJson)
        /**
         * The platform key selects the pinned uv asset and the lock file names, and it is stored
         * in each new ProfileRecord and in the recorded state.
         */
        private val key = platform.key
        /**
         * Shown in the Provisioning status until admission sets the resolved profile.
         */
        private var currentProfileLabel = "auto"

            /**
             * Runs the provisioning steps in order. Admission problems are thrown;
             * a failure deferred from the llama.cpp or conversion step is emitted as
             * [ProvisionProgress.Failed] after the environment is recorded.
             */
            suspend fun execute(
                requested: String?,
                buildLlamaCpp: Boolean,
            ) {
                // The pins, read once up front. An unusable bundle or a missing
                // pins.json fails here.
                val pins =
                    try {
                        // Three different faults become the same non-retryable bundle_corrupt at
                        // ADMISSION: a corrupt bundle, invalid pins, or a provider that returns
                        // null because no pins.json exists.
                        pinsProvider()
                    } catch (e: BundleCorruptException) {
                        throw ProvisionFailure(
                            "bundle_corrupt",
                            "the trainer bundle is unusable (${e.message}); reinstall Example App",
                            ProvisionStep.ADMISSION,
                            retryable = false,
                        )
                    } catch (e: PinsInvalidException) {
                        throw ProvisionFailure(
                            "bundle_corrupt",
                            "${e.message}; reinstall Example App",
                            ProvisionStep.ADMISSION,
                            retryable = false,
                        )
                    } ?: throw ProvisionFailure(
                        "bundle_corrupt",
                        "the trainer bundle carries no pins.json; reinstall Example App",
                        ProvisionStep.ADMISSION,
                        retryable = false,
                    )

                // Admission: resolve the profile or fail before any work.
                val resolution =
                    when (val resolved = ProfileResolver.resolve(requested, hints, pins)) {
                        is ProfileResolution.Refused ->
                            throw ProvisionFailure(
                                resolved.code,
                                resolved.message,
                                ProvisionStep.ADMISSION,
                                retryable = false,
                            )
                        is ProfileResolution.Resolved -> resolved
                    }
                // The first begin of the run, so the status turns to Provisioning only once a
                // profile has been resolved.
                begin(ProvisionStep.ADMISSION, "profile ${resolution.profile} (backend ${resolution.backend}, tier ${resolution.tier})")
                for (note in resolution.notes) {
                    out.send(ProvisionStep.ADMISSION.progress(note))
                }
                // Fails before any download when the disk budget is not met.
                admission(resolution.profile, pins)

                // Toolchain: uv, then the pinned Python.
                val uv = uv(pins)
                // The pinned CPython is installed with the uv just verified, and every venv below
                // is built from it.
                val python = python(uv, pins)

                // Trainer bundle.
                val extracted = trainer()

                // Per-profile venv, lock sync and device check.
                var rec = venv(uv, python, extracted, resolution.profile, resolution.backend, "venv_create_failed")
                // The sync works on the record venv returned, which may be reused, and returns it
                // with the SYNC marker added.
                rec = sync(uv, rec, extracted, "lock_sync_failed")
                // Throws when the trainer cannot start or sees no device, so no llama, converter
                // or probe work runs for a broken venv.
                rec = assertDevice(rec, extracted, resolution.backend)

                // llama.cpp and conversion both run; the first failure is kept
                // and reported at the end.
                var deferredFailure: ProvisionFailure? = llamaStep(buildLlamaCpp)
                // The converter step runs even when llama.cpp failed. Example: both fail, and the
                // llama failure is the one reported at the end.
                val convertFailure = convertStep(uv, python, extracted, pins)
                deferredFailure = deferredFailure ?: convertFailure

                // Probe + environment record.
                probe(rec, extracted, resolution.backend)
                // The profile is recorded as active even when a deferred failure exists. That
                // failure becomes lastFailure, and the status is set to Ready for the working
                // training venv.
                record(resolution.profile, rec, deferredFailure)

                // A clean run ends with Done and a summary; otherwise the stream ends with the
                // deferred failure's Failed event.
                if (deferredFailure == null) {
                    out.send(ProvisionProgress.Done(summary(resolution.profile)))
                } else {
                    out.send(deferredFailure.toProgress())
                }
            }

        /**
         * Updates the outer step tracker first, then the status, then the stream, so a failure
         * thrown right after begin is attributed to this step.
         */
        private suspend fun begin(step: ProvisionStep, message: String? = null) {
            onStep(step)
            val progress = step.progress(message)
            _status.value = RuntimeStatus.Provisioning(currentProfileLabel, step.wire, progress)
            out.send(progress)
        }

        /**
         * Estimates the disk space this run can still need from what the state already records,
         * and fails early when the volume cannot hold it.
         */
        suspend fun admission(
            profile: String,
            pins: RuntimePins,
        ) {
            currentProfileLabel = profile
            // The check only warns: the training side goes on, since native llama.cpp code is what
            // may fail on such a path.
            if (!TrainingDirs.isAscii(layout.root.path)) {
                out.send(
                    ProvisionProgress.Warning(
                        "non_ascii_path",
                        "the training root ${layout.root} contains non-ASCII characters; " +
                            "llama.cpp native code may not open it",
                    ),
                )
            }
            val state = store.read()
            // Bytes to add for each missing piece; pieces already recorded at the pinned version
            // cost nothing.
            var needed = 0L
            // 80 MiB for uv unless the recorded version equals the pinned one; a missing record
            // counts as different.
            if ((state.uv?.version != pins.uv.version)) {
                needed += 80 * 1_048_576L
            }
            // 120 MiB for CPython under the same rule.
            if ((state.python?.version != pins.python.version)) {
                needed += 120 * 1_048_576L
            }
            // A fixed 8 MiB is always added, so the budget is never zero.
            needed += 8 * 1_048_576L
            // A profile whose sync is already marked needs no package space again.
            val syncedAlready = state.profiles[profile]?.done(ProvisionStep.SYNC.wire) == true
            if (!syncedAlready) {
                needed += DiskBudget.profileBytes(profile)
            }
            // 700 MiB for llama.cpp, only when a toolchain is wired and the recorded tag differs
            // from the pinned one.
            if (llama != null && state.llama?.tag != pins.llamaCpp.tag) {
                needed += (700 * 1_048_576L)
            }
            // The converter venv is budgeted only when this platform pins a convert lock and that
            // venv is not synced yet, with 150 MiB more on top.
            if (pins.supports("convert", key) &&
                state.profiles["convert"]?.done(ProvisionStep.SYNC.wire) != true
            ) {
                needed += DiskBudget.profileBytes("convert") + 150 * 1_048_576L
            }
            // Example: uv and CPython current, profile synced, no llama and no converter gives
            // needed = 8 MiB = 8388608 bytes, and budget = 10066329 bytes, shown as 9 MiB by
            // integer division.
            val budget = (needed * 1.2).toLong()
            val free = freeSpace(layout.root)
            // When free space is unknown the run continues and only reports the estimate.
            if (free != null) {
                if (free < budget) {
                    throw ProvisionFailure(
                        "insufficient_disk",
                        "setup needs about ${budget / 1_048_576} MiB on ${layout.root} " +
                            "(budget × 1.2), ${free / 1_048_576} MiB is free",
                        ProvisionStep.ADMISSION,
                        retryable = true,
                    )
                }
            } else {
                out.send(
                    ProvisionStep.ADMISSION.progress(
                        "free disk space on ${layout.root} is unknown; continuing without " +
                            "the check (about ${budget / 1_048_576} MiB is needed)",
                    ),
                )
            }
        }

        // -- uv --

        suspend fun uv(pins: RuntimePins): UvTool {
            // Installs the pinned uv into a version-named directory, or reuses it when the record
            // and the binary still agree with the pins.
            begin(
                ProvisionStep.UV,
                "uv ${pins.uv.version}",
            )
            // A platform with no pinned uv asset cannot be provisioned at all, so the failure is
            // not retryable.
            val asset = pins.uvAsset(key)
                ?: throw ProvisionFailure(
                    "unsupported_host",
                    "no uv build is pinned for $key",
                    ProvisionStep.UV,
                    retryable = false,
                )
            // The pin may name the binary; otherwise uv.exe on Windows and uv elsewhere.
            val binName = asset.binary
                ?: if (os == DesktopOs.WINDOWS) "uv.exe" else "uv"
            val uvDir = layout.uvDir(pins.uv.version)
            val binary = File(uvDir, binName)
            // Built before the reuse check, so the installed binary can be asked for its version.
            val tool = UvTool(binary, layout, commands, parentEnv, os)

            val state = store.read()
            // Reuse needs the recorded archive hash to equal the pinned one, the binary to exist,
            // and the binary to report the pinned version.
            if (state.uv?.archiveSha256 == asset.sha256 && binary.isFile) {
                if (uvVersionMatches(tool, pins)) {
                    out.send(ProvisionStep.UV.progress("uv ${pins.uv.version} already installed"))
                    return tool
                }
            }

            // The archive name carries the version, the platform key and the URL's file name, so
            // different pins never share a download file.
            val archive = File(
                layout.downloadsDir,
                "uv-${pins.uv.version}-$key-${LlamaCppProvisioner.fileName(asset.url)}",
            )
            // The fetcher gets the pinned sha256 for the target file. Transfer progress uses
            // trySend, as the callback cannot suspend, so an update may be dropped when the
            // channel is full.
            val fetched = fetcher.fetch(
                asset.url,
                asset.sha256,
                archive,
                FetchProgress { done, total ->
                    out.trySend(ProvisionProgress.Transfer("uv ${pins.uv.version}", done, total))
                },
            )
            // A failed fetch is turned into a classified failure for the UV step by fromFetch.
            if (fetched is FetchResult.Failed) {
                throw ProvisionFailure.fromFetch(fetched, "uv ${pins.uv.version}", ProvisionStep.UV)
            }

            // Extract to staging, then install the binary alone.
            val parent = uvDir.parentFile
            // The staging directory sits beside the version directory, so the move below stays
            // within one parent.
            parent.mkdirs()
            // A random name keeps concurrent or leftover stagings apart.
            val staging = File(parent, ".tmp-uv-${UUID.randomUUID()}")
            try {
                try {
                    ArchiveExtract.extract(archive, staging)
                } catch (e: IOException) {
                    throw ProvisionFailure(
                        "download_failed",
                        "cannot extract ${archive.name}: ${e.message}",
                        ProvisionStep.UV,
                        retryable = false,
                    )
                }
                // The binary is searched for anywhere in the archive tree, since archives may nest
                // it in a folder. The first match wins.
                val found = staging.walkTopDown().firstOrNull { it.isFile && it.name == binName }
                    ?: throw ProvisionFailure(
                        "download_failed",
                        "the pinned uv archive contains no $binName",
                        ProvisionStep.UV,
                        retryable = false,
                    )
                uvDir.mkdirs()
                // Only the binary is kept; the rest of the archive is discarded with the staging
                // directory.
                Files.move(found.toPath(), binary.toPath(), StandardCopyOption.REPLACE_EXISTING)
                if (os != DesktopOs.WINDOWS) {
                    // Executable for all users, not only the owner.
                    binary.setExecutable(true, false)
                }
            } finally {
                // Runs on success and on every failure above, so no staging directory is left
                // behind.
                staging.deleteRecursively()
            }

            // A binary that does not report the pinned version is rejected before anything is
            // recorded.
            if (!uvVersionMatches(tool, pins)) {
                throw ProvisionFailure(
                    "download_failed",
                    "the installed uv does not report version ${pins.uv.version}",
                    ProvisionStep.UV,
                    retryable = false,
                )
            }

            // The archive is deleted only after the version check passed, and the record is
            // written last, so a failure anywhere above leaves no record pointing at a bad binary.
            archive.delete()
            val at = now()
            store.update(at) { current ->
                current.copy(
                    uv = UvRecord(
                        version = pins.uv.version,
                        path = binary.absolutePath,
                        archiveSha256 = asset.sha256,
                        installedAt = at,
                    ),
                )
            }
            return tool
        }
    /**
     * Example: pin 0.4.1 matches "uv 0.4.1 (build)" but not "uv 0.4.10", because the trailing \b
     * needs a word boundary after the escaped version.
     */
    suspend fun uvVersionMatches(tool: UvTool, pins: RuntimePins): Boolean {
      val probe = tool.run(listOf("--version"), timeouts.uvVersionMillis)
      return probe.succeeded &&
        (Regex("\\buv\\s+${Regex.escape(pins.uv.version)}\\b") in probe.stdout)
    }

    /** Installs the pinned CPython into the managed tree with uv, or reuses the recorded one. */
    suspend fun python(uv: UvTool, pins: RuntimePins): File {
      val want = pins.python.version
      begin(ProvisionStep.PYTHON, "CPython $want")
      // A recorded interpreter of the pinned version is reused while it still exists
      // inside the managed Python directory.
      val recorded = store.read().python
      // Reuse needs the pinned version, an existing interpreter file and a path inside the managed
      // Python directory.
      if (recorded != null && recorded.version == want && File(recorded.path).isFile && insidePythonDir(File(recorded.path))) {
        out.send(ProvisionStep.PYTHON.progress("CPython $want already installed"))
        return File(recorded.path)
      }
      // The install asks uv for the exact pinned version and passes --no-config, so a user uv
      // configuration is not read.
      val install = buildList {
        addAll(listOf("python", "install", want, "--no-bin", "--no-config"))
        // keeps uv from registering the interpreter in the Windows registry
        if (os == DesktopOs.WINDOWS) add("--no-registry")
      }
      // A failed install is retryable and carries uv's stderr tail.
      val installed = uv.run(install, timeouts.pythonInstallMillis)
      if (!installed.succeeded) {
        throw ProvisionFailure(
          code = "python_install_failed",
          message = installed.why("uv python install $want", timeouts.pythonInstallMillis),
          step = ProvisionStep.PYTHON,
          retryable = true,
          stderrTail = installed.tail(),
        )
      }
      // Find searches only uv-managed interpreters and may not download, so it resolves the
      // install just made without touching a system Python.
      val find = uv.run(
        listOf(
          "python",
          "find",
          want,
          "--managed-python",
          "--no-project",
          "--no-config",
          "--no-python-downloads",
        ),
        timeouts.pythonFindMillis,
      )
      // The last non-empty trimmed stdout line is taken as the interpreter path, ignoring any
      // lines printed before it.
      val path = find.stdout.lineSequence().map { pythonLine(it) }.lastOrNull { it.isNotEmpty() }
      val interpreter = path?.let(::File)
      if (find.succeeded && interpreter != null) {
        // A path that is missing or lies outside the managed directory fails non-retryably, since
        // repeating the run would find the same interpreter.
        if (!interpreter.isFile || !insidePythonDir(interpreter)) {
          throw ProvisionFailure(
            code = "python_install_failed",
            message = "uv found CPython $want at $path, outside the managed ${layout.pythonDir}; " +
              "the system Python is never used",
            step = ProvisionStep.PYTHON,
            retryable = false,
          )
        }
        val now = now()
        store.update(now) { state -> pythonState(want, interpreter, now, state) }
        return interpreter
      }
      // Reached when find failed or printed no path, and is retryable.
      throw ProvisionFailure(
        code = "python_install_failed",
        message = find.why("uv python find $want", timeouts.pythonFindMillis),
        step = ProvisionStep.PYTHON,
        retryable = true,
        stderrTail = find.tail(),
      )
    }

    /** True when [file] lies inside the managed Python directory, by its normalized absolute path or else by its canonical path; a path that cannot be resolved counts as outside. */
    private fun insidePythonDir(file: File): Boolean {
      // A directory whose canonical form cannot be resolved makes every file count as outside.
      val root = runCatching { layout.pythonDir.canonicalFile }.getOrNull() ?: return false
      val f = runCatching { file.absoluteFile.normalize() }.getOrNull() ?: return false
      // Appending the separator blocks prefix clashes. Example: a pythonDir of /r/python does not
      // contain /r/python-old/bin/python.
      if (f.path.startsWith(layout.pythonDir.absoluteFile.normalize().path + File.separator)) return true
      // The canonical comparison catches files reached through symbolic links into the managed
      // directory.
      return runCatching { f.canonicalPath.startsWith(root.path + File.separator) }.getOrDefault(false)
    }

    /**
     * Extracts the bundled trainer tree and records it, warning when an earlier extraction had
     * changed and was quarantined.
     */
    suspend fun trainer(): ExtractedBundle {
      begin(ProvisionStep.TRAINER, "extracting the trainer bundle")
      val extracted = try {
        bundle.extract(layout)
      } catch (failure: BundleCorruptException) {
        throw ProvisionFailure(
          code = "bundle_corrupt",
          message = failure.message ?: "bundle_corrupt",
          step = ProvisionStep.TRAINER,
          retryable = false,
        )
      } catch (failure: IOException) {
        // A write failure under the trainer root is retryable, unlike a corrupt bundle.
        throw ProvisionFailure("venv_create_failed", "cannot write the trainer under ${layout.trainerRoot}: ${failure.message}", ProvisionStep.TRAINER, retryable = true)
      }
      extracted.repaired?.let { finding ->
        out.send(
          ProvisionProgress.Warning(
            code = "bundle_corrupt",
            message = "the extracted trainer had changed (${finding.describe()}); it was moved to " +
              "${extracted.quarantined} and re-extracted from the app",
          ),
        )
      }
      // With an override, runs use the override tree instead of this extraction, so it is
      // announced here.
      TrainerBundle.devOverride(parentEnv)?.let { override ->
        out.send(ProvisionStep.TRAINER.progress("SELDARO_TRAINER_SRC=$override overrides the bundled trainer (dev_override)"))
      }
      val m = extracted.manifest
      val now = now()
      // Recording the trainer also clears lastFailure through trainerState.
      store.update(now) { state -> trainerState(m, extracted, now, state) }
      return extracted
    }
        // ---- venv ------------------------------------------------------------------------------

        /**
         * Create one profile's venv, or reuse it when its record already marks the venv step
         * done for this lock and venv path and its interpreter exists.
         */
        suspend fun venv(uv: UvTool, python: File, extracted: ExtractedBundle, profile: String, backend: String?, failureCode: String): ProfileRecord {
            // The convert venv reports under CONVERT, every other profile under VENV, but both
            // mark the VENV step in the record.
            val step = if (profile == "convert") ProvisionStep.CONVERT else ProvisionStep.VENV

            val lockName = ProfileResolver.lockFileName(profile, key)
            // The lock name depends on profile and platform key; both the manifest entry and the
            // extracted file must exist.
            val lockFile = File(File(extracted.dir, "locks"), lockName)
            // The lock's sha comes from the bundle manifest and only counts when the lock file is present.
            val lockSha = extracted.manifest.file("locks/$lockName")?.sha256?.takeIf { lockFile.isFile }
                ?: throw ProvisionFailure(
                    "unsupported_host",
                    "the trainer bundle has no lock for $profile on $key (locks/$lockName)",
                    step, false,
                )

            // The venv directory is keyed by lock hash, so a changed lock gets a new directory
            // instead of reusing a stale one.
            val venvDir = layout.venvDir(profile, lockSha)
            val venvPy = venvPython(venvDir)

            // Reuse only what the record says was built for this lock and venv path.
            val recorded = store.read().profiles[profile]?.takeIf { it.lockSha256 == lockSha && it.venv == venvDir.path }
            begin(step, "venv ${venvDir.name}")
            // Reuse needs a record for this lock hash and venv path, a VENV marker and the
            // interpreter still present.
            if (recorded != null && recorded.done(ProvisionStep.VENV.wire) && venvPy.isFile) {
                out.send(step.progress("venv ${venvDir.name} already exists"))
                return recorded
            }

            // --clear rebuilds a half-made directory from scratch with the pinned interpreter.
            val created = uv.run(
                listOf("venv", venvDir.path, "--python", python.path, "--clear", "--no-project", "--no-config"),
                timeouts.venvMillis,
            )
            // Success without an interpreter file is also treated as a failure, retryable under
            // the caller's code.
            if (!created.succeeded || !venvPy.isFile) {
                throw ProvisionFailure(
                    failureCode,
                    if (!created.succeeded) created.why("uv venv ${venvDir.name}", timeouts.venvMillis) else "uv venv reported success but $venvPy is missing",
                    step, true,
                    created.tail(),
                )
            }

            val now = now()
            // A fresh record carries only the VENV step and replaces any earlier record for this
            // profile, so old sync, assert and probe markers are dropped.
            val fresh = ProfileRecord(profile, backend, key, lockName, lockSha, venvDir.path, venvPy.path, mapOf(ProvisionStep.VENV.wire to now))
            store.update(now) { it.copy(profiles = it.profiles + (profile to fresh)) }
            return fresh
        }

        // ---- sync ------------------------------------------------------------------------------

        suspend fun sync(uv: UvTool, rec: ProfileRecord, extracted: ExtractedBundle, failureCode: String): ProfileRecord {
            // Same step mapping as venv: the convert profile reports under CONVERT.
            val step = if (rec.profile == "convert") ProvisionStep.CONVERT else ProvisionStep.SYNC

            // A SYNC marker skips the download. Markers are cleared by unmark when a later check
            // finds the venv broken.
            if (rec.done(ProvisionStep.SYNC.wire)) {
                out.send(step.progress("${rec.lock} already synced"))
                return rec
            }

            // --require-hashes makes uv check each pinned package against the hashes in the lock.
            begin(step, "uv pip sync --require-hashes ${rec.lock} (this downloads the ${rec.profile} packages)")
            val lockFile = File(File(extracted.dir, "locks"), rec.lock)
            val synced = uv.run(
                listOf("pip", "sync", "--require-hashes", "--python", rec.python, "--no-config", lockFile.path),
                timeouts.syncMillis,
            )
            if (!synced.succeeded) {
                val tail = synced.tail()
                // A hash mismatch in uv's output is reported as an integrity failure.
                val integrity = tail?.contains("hash mismatch", ignoreCase = true) ?: false
                // A hash mismatch is not retryable, while any other sync failure is retryable
                // under the caller's code.
                throw ProvisionFailure(
                    if (integrity) "integrity_mismatch" else failureCode,
                    synced.why("uv pip sync ${rec.lock}", timeouts.syncMillis),
                    step,
                    !integrity,
                    tail,
                )
            }
            // The marker is written only after a successful sync, and the stored record is
            // returned.
            return mark(rec, ProvisionStep.SYNC.wire)
        }
        /**
         * Asserts that the trainer starts in the venv just synced and sees a
         * device for [backend]. Faults that a re-sync can fix clear the sync
         * marker before throwing.
         */
        suspend fun assertDevice(
            rec: ProfileRecord,
            extracted: ExtractedBundle,
            backend: String,
        ): ProfileRecord {
            // Asks the trainer itself, via a quick probe, whether it imports and sees a device.
            begin(ProvisionStep.ASSERT, "python -m seldaro_trainer probe --quick --backend $backend")
            val invocation = invocation(rec, extracted)
            val outcome = venvProbe.probe(
                invocation = invocation,
                backend = backend,
                quick = true,
                timeoutMillis = timeouts.assertMillis,
            )
            // A trainer that will not start clears SYNC (and with it ASSERT) so the next run
            // re-syncs, then fails retryably.
            val report: ProbeReport = when (outcome) {
                is VenvProbeOutcome.Failed -> {
                    unmark(rec, ProvisionStep.SYNC.wire)
                    throw ProvisionFailure(
                        code = "lock_sync_failed",
                        message = "the trainer does not start in the new ${rec.profile} venv: " +
                                outcome.message,
                        step = ProvisionStep.ASSERT,
                        retryable = true,
                        stderrTail = outcome.stderrTail,
                    )
                }

                is VenvProbeOutcome.Ok -> outcome.value
            }
            // Example: backend hf-cuda with a CPU-only torch gives cuda_install_is_cpu, clears the
            // sync marker and is not retryable, since only lock_sync_failed is.
            if (!report.passed("device_visible")) {
                val message = report.checks["device_visible"]?.message ?: "the probe saw no device"
                // Classify the failure: a wrong or missing torch wheel is
                // local and clearable, while an accelerator build that sees
                // no device is environmental.
                val code = when (backend) {
                    "mlx" -> "accelerator_unavailable"
                    "hf-cuda", "hf-rocm" -> when (torchBuild(rec)) {
                        // Only the CUDA and ROCm backends inspect the installed wheel; mlx always
                        // counts as environmental.
                        TorchBuild.CPU_ONLY -> "cuda_install_is_cpu"
                        TorchBuild.MISSING -> "lock_sync_failed"
                        TorchBuild.ACCELERATOR, TorchBuild.UNKNOWN ->
                            "accelerator_unavailable"
                    }

                    else -> "lock_sync_failed"
                }
                // Environmental faults keep the sync marker, so a rerun after fixing the driver
                // skips the download.
                if (code != "accelerator_unavailable") {
                    // Locally fixable fault: clear the sync marker so the
                    // next run redoes the sync.
                    unmark(rec, ProvisionStep.SYNC.wire)
                }
                val torch = report.packages["torch"]
                val detail = when (code) {
                    "cuda_install_is_cpu" ->
                        "the $backend venv installed a CPU-only torch${torch?.let { " ($it)" } ?: ""}" +
                                " — wrong wheel index"

                    "accelerator_unavailable" ->
                        "$backend: torch${torch?.let { " $it" } ?: ""} is an accelerator build " +
                                "but sees no device ($message); check the driver with " +
                                "nvidia-smi / rocminfo"

                    else -> "$backend: $message" + (torch?.let { " (torch $it)" } ?: "")
                }
                throw ProvisionFailure(
                    code = code,
                    message = detail,
                    step = ProvisionStep.ASSERT,
                    retryable = code == "lock_sync_failed",
                )
            }
            val now = now()
            // The probe's package versions overwrite matching entries while others are kept, and
            // ASSERT is stamped.
            val next = rec.copy(
                packages = rec.packages + report.packages,
                steps = rec.steps + (ProvisionStep.ASSERT.wire to now),
            )
            // The record is put back under its profile name.
            store.update(now) { state -> state.applyDevice(rec, next) }
            return next
        }

        /** Which flavour the venv's torch wheel actually is — an
         * unimportable torch or a subprocess failure is diagnosed, not
         * guessed from the requested backend. */
        private suspend fun torchBuild(rec: ProfileRecord): TorchBuild {
            // The script prints one marker line naming cuda, hip or cpu from torch.version, so the
            // wheel flavour is read, not guessed from the backend.
            val program = """
                import torch
                v = torch.version
                print('seldaro-torch-build: ' + ('cuda' if getattr(v, 'cuda', None) else 'hip' if getattr(v, 'hip', None) else 'cpu'))
            """.trimIndent() + "\n"
            // Runs the venv interpreter directly with UTF-8 mode and an empty Python path, in the
            // runtime directory.
            val output = commands.run(
                argv = listOf(rec.python, "-X", "utf8", "-c", program),
                env = venvProbe.env(
                    TrainerInvocation(File(rec.python), "", layout.hfHome),
                    offline = true,
                ),
                timeoutMillis = timeouts.importCheckMillis,
                workingDir = layout.runtimeDir,
            )
            // A failed run only counts as MISSING when stderr names a missing torch module;
            // anything else is UNKNOWN.
            if (!output.succeeded) {
                // A missing torch module means the sync did not install
                // torch; any other failure leaves the build unknown.
                return if ("No module named 'torch'" in output.stderrTail) {
                    TorchBuild.MISSING
                } else {
                    TorchBuild.UNKNOWN
                }
            }
            // Take the last marker line, not just the last line of output.
            val build = output.stdout.lineSequence()
                .map(::torchLine)
                .lastOrNull { it.startsWith("seldaro-torch-build:") }
                ?.substringAfter(':')
                ?.trim()
            // Both cuda and hip count as an accelerator build; a missing or unexpected marker is
            // UNKNOWN.
            return when (build) {
                "cuda" -> TorchBuild.ACCELERATOR
                "hip" -> TorchBuild.ACCELERATOR
                "cpu" -> TorchBuild.CPU_ONLY
                else -> TorchBuild.UNKNOWN
            }
        }

        /**
         * Runs the llama.cpp step. A failure is sent as a warning instead of
         * being thrown, and is returned (or `null` when there was none).
         */
        suspend fun llamaStep(
            buildLlamaCpp: Boolean,
        ): ProvisionFailure? {
            // Without an injected toolchain the step is announced as skipped and is not a failure.
            val toolchain = llama
            if (toolchain == null) {
                begin(ProvisionStep.LLAMA, "skipped: no llama.cpp toolchain is wired in this process")
                return null
            }
            val detail = if (buildLlamaCpp) "building llama.cpp from source" else "llama.cpp release binaries"
            begin(ProvisionStep.LLAMA, detail)
            var failure: ProvisionFailure? = null
            // Every inner event, including a Failed one, is forwarded. When several Failed events
            // arrive, the last one is kept.
            toolchain.ensure(buildLlamaCpp).collect { progress ->
                out.send(progress)
                if (progress is ProvisionProgress.Failed) {
                    failure = ProvisionFailure(progress.code, progress.message, ProvisionStep.LLAMA, progress.retryable, progress.stderrTail)
                }
            }
            // The failure is restated as a warning so the collector knows setup continues; it is
            // returned for execute to report at the end.
            failure?.let { cause ->
                out.send(
                    ProvisionProgress.Warning(
                        cause.code,
                        "${cause.message} — training setup continues; the provision job " +
                                "ends failed until llama.cpp works",
                    ),
                )
            }
            return failure
        }


        // ------------------------------------ LLAMA.CPP CONVERTER (GGUF)

        /**
         * The GGUF converter piece: a pinned llama.cpp checkout + a `convert`
         * venv. Degrades, never fails training: a converter problem sends a
         * [ProvisionProgress.Warning] and training setup continues (exports
         * need the converter later). Returns that problem, or null.
         */
        suspend fun convertStep(
            uv: UvTool,
            python: File,
            extracted: ExtractedBundle,
            pins: RuntimePins,
        ): ProvisionFailure? {
            // Platforms with no convert lock pinned skip the converter without a failure.
            if (!pins.supports("convert", key)) {
                begin(ProvisionStep.CONVERT, "skipped: no converter lock is pinned for $key")
                return null
            }
            begin(ProvisionStep.CONVERT, "the GGUF converter environment")
            // Any classified failure of the convert venv, sync or import check is captured instead
            // of thrown, so training setup continues.
            val problem = try {
                val rec = venv(uv, python, extracted, "convert", null, "convert_runtime_failed")
                val synced = sync(uv, rec, extracted, "convert_runtime_failed")
                importCheck(synced)
                null
            } catch (e: ProvisionFailure) {
                e
            }
            var sourceProblem: ProvisionFailure? = null
            // The llama.cpp source is still fetched even when the venv part failed. Its step
            // messages are re-announced under CONVERT, Done is dropped, and the last Failed is
            // kept.
            llama?.ensureSource()?.collect { p ->
                when (p) {
                    is ProvisionProgress.Step -> begin(ProvisionStep.CONVERT, p.message)
                    is ProvisionProgress.Transfer -> out.send(p)
                    is ProvisionProgress.Done -> Unit
                    is ProvisionProgress.Failed -> {
                        sourceProblem =
                            ProvisionFailure(p.code, p.message, ProvisionStep.CONVERT, p.retryable)
                    }
                    is ProvisionProgress.Warning -> out.send(p)
                }
            }
            // A venv problem wins over a source problem, and only one warning is sent.
            val warning = problem ?: sourceProblem
            if (warning != null) {
                out.send(
                    ProvisionProgress.Warning(
                        warning.code,
                        "${warning.message} — training setup continues; exports need the converter",
                    ),
                )
            }
            return warning
        }

        /**
         * Catches an install that syncs but not imports (a broken lock, an
         * ABI the prebuilt wheels never shipped): a cheap import check, then
         * a classified failure naming the step.
         */
        suspend fun importCheck(rec: ProfileRecord) {
            // For the convert record, ASSERT marks a passed import check, so a later run skips it.
            if (rec.done(ProvisionStep.ASSERT.wire)) return
            // Imports the converter's packages in offline mode and looks for the printed ok.
            val check = commands.run(
                argv = listOf(
                    rec.python,
                    "-X",
                    "utf8",
                    "-c",
                    "import numpy, torch, transformers, gguf; print('ok')",
                ),
                env = venvProbe.env(
                    TrainerInvocation(
                        python = File(rec.python),
                        pythonPath = "",
                        hfHome = layout.hfHome,
                    ),
                    offline = true,
                ),
                timeoutMillis = timeouts.importCheckMillis,
                workingDir = layout.runtimeDir,
            )
            // Both a zero exit and the ok text are needed, and ASSERT is marked only then.
            if (check.succeeded && check.stdout.contains("ok")) {
                mark(rec, ProvisionStep.ASSERT.wire)
                return
            }
            // The venv the sync marker trusts is broken: drop the marker so the next run re-syncs.
            unmark(rec, ProvisionStep.SYNC.wire)
            // Retryable, because the cleared sync marker makes the next run reinstall the
            // packages.
            throw ProvisionFailure(
                code = "convert_runtime_failed",
                message = check.why("the converter import check", timeouts.importCheckMillis),
                step = ProvisionStep.CONVERT,
                retryable = true,
                stderrTail = check.tail(),
            )
        }

        /**
         * Runs the micro-train probe on [backend] against [rec]'s environment and the
         * [extracted] bundle, stores its outcome and reports it as progress.
         */
        private suspend fun probe(rec: ProfileRecord, extracted: ExtractedBundle, backend: String) {
            // Runs the full probe, not the quick one used by assertDevice.
            begin(ProvisionStep.PROBE, "micro-train probe on $backend (2 optimizer steps per method; up to a few minutes)")
            val invocation = invocation(rec, extracted)
            // The configured probe timeout is used when set, else the probe's default.
            val outcome = venvProbe.probe(
                invocation,
                backend,
                false,
                timeoutMillis = timeouts.probeMillis ?: venvProbe.defaultProbeTimeoutMillis(),
            )
            val now = now()
            // The key ties a probe result to the lock hash, trainer tree, OS version and, for
            // hf-cuda only, the driver version.
            val keyNow = ProbeKey(
                rec.lockSha256,
                extracted.manifest.treeSha256,
                // Only the CUDA backend keys the probe on the driver version.
                if (backend == "hf-cuda") hints.driverVersion else null,
                hints.osVersion,
            )
            // Both outcomes store the key; only Ok stores the report and stamps PROBE.
            when (outcome) {
                is VenvProbeOutcome.Ok -> {
                    // The report is merged into the latest stored record, not the one passed in,
                    // so earlier writes are kept.
                    store.update(now) { withProbeReport(rec, outcome.value, now, keyNow, it) }
                    out.send(ProvisionStep.PROBE.progress(probeSummary(outcome.value)))
                }
                is VenvProbeOutcome.Failed -> {
                    // A failed probe leaves the methods unverified rather than failing the setup.
                    store.update(now) { withProbeFailure(rec, keyNow, outcome, it) }
                    out.send(
                        ProvisionStep.PROBE.progress(
                            "the micro-train probe failed (${outcome.message}); " +
                                "no method is verified until `acme train doctor --refresh` passes",
                        ),
                    )
                }
            }
        }

        /**
         * Records [profile] as ready, publishes the [RuntimeStatus.Ready] status and
         * refreshes the capability report.
         */
        private suspend fun record(
            profile: String,
            rec: ProfileRecord,
            deferred: ProvisionFailure?,
        ) {
            // Stamps the platform key and active profile, clears any bundle check, and stores the
            // deferred failure or none.
            begin(ProvisionStep.RECORD, "recording the $profile runtime")
            val now = now()
            store.update(now) { withRecordedProfile(profile, deferred, now, it) }
            // Ready is set directly, even with a deferred failure, because the profile just passed
            // its device check.
            _status.value = RuntimeStatus.Ready(
                profile = profile,
                trainerVersion = store.read().trainer?.version ?: "unknown",
                lockSha256 = rec.lockSha256,
                devOverride = TrainerBundle.devOverride(parentEnv) != null,
            )
            // The capability report is refreshed without forcing, and its failure only logs;
            // cancellation still propagates.
            try {
                capabilityService.report(fresh = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed capability report does not fail the setup.
                Logger.w("RuntimeProvisioner", "capability report after setup failed: ${e.message}")
            }
        }

        /**
         * Builds the Done text from the stored state, so it shows what was recorded rather than
         * in-memory values.
         */
        private fun summary(profile: String): String {
            val state = store.read()
            // A failed probe has no stored JSON, so the summary shows the stored probe error or
            // "not run".
            val probe = state.profiles[profile]?.probe?.let { ProbeReport.fromJson(it) }
            return buildString {
                append("$profile ready: uv ${state.uv?.version}, CPython ${state.python?.version}, ")
                append("trainer ${state.trainer?.version}")
                state.llama?.let { append("; llama.cpp ${it.tag} ${it.variant} (${it.build})${it.device?.let { d -> " — $d" } ?: ""}") }
                append("; ")
                if (probe != null) {
                    append(probeSummary(probe))
                } else {
                    append("probe: ${state.profiles[profile]?.probeError ?: "not run"}")
                }
            }
        }

        /**
         * Counts only checks whose names start with micro_train_. Example: two such checks, one
         * passed, gives "1/2 micro-trains passed".
         */
        private fun probeSummary(report: ProbeReport): String {
            val lora = report.checks.filterKeys { it.startsWith("micro_train_") }
            val passed = lora.values.count { it.passed }
            // The device is its kind and name joined by a space, skipping absent parts.
            val device = report.device?.let { listOfNotNull(it.kind, it.name).joinToString(" ") } ?: "no device"
            val tritonNote = if (report.needsTritonPtxasPath) " (TRITON_PTXAS_PATH needed)" else ""
            return "probe on $device: $passed/${lora.size} micro-trains passed$tritonNote"
        }

        // --- provisioning helpers ----------------------------------------------------------------------

        /**
         * Builds the probe's [TrainerInvocation] for [rec], pointed at the dev-override
         * bundle directory when one is set, else at the [extracted] bundle.
         */
        private fun invocation(rec: ProfileRecord, extracted: ExtractedBundle): TrainerInvocation {
            // A dev override replaces the extracted tree on the probe's Python path, as it does
            // for launches.
            return TrainerInvocation(
                python = File(rec.python),
                pythonPath = TrainerBundle.devOverride(parentEnv)?.path ?: extracted.dir.path,
                hfHome = layout.hfHome,
                extraEnv = extraEnvFor(rec),
                workingDir = layout.runtimeDir,
            )
        }

        /**
         * Marks [step] on [rec]'s stored record and returns the record as the store wrote it.
         */
        private fun mark(rec: ProfileRecord, step: String): ProfileRecord {
            // The update lambda fills result with the record it stores, so the caller gets the
            // stored version, not the stale argument.
            val now = now()
            val result = Ref.ObjectRef<ProfileRecord>()
            result.element = rec
            // The marker is added to the latest stored record when one exists, else to rec.
            store.update(now) { withStepMarked(rec, result, step, now, it) }
            return result.element
        }

        /**
         * Clears the [step] mark from [rec]'s stored record.
         */
        private fun unmark(rec: ProfileRecord, step: String) {
            // Nothing is written when the profile has no stored record.
            store.update(now()) { withStepUnmarked(rec, step, it) }
        }
        /**
         * Record the activated trainer's version, protocol, spec revision and tree hash.
         */
        private fun trainerState(rec: BundleManifest, extracted: ExtractedBundle, now: String, state: RuntimeState): RuntimeState =
            state.copy(
                trainer = TrainerRecord(
                    version = rec.trainerVersion,
                    protocol = rec.protocol,
                    specRevision = rec.specRevision,
                    treeSha256 = rec.treeSha256,
                    dir = extracted.dir.path,
                    extractedAt = now,
                ),
                lastFailure = null,
            )

        /**
         * Returns a state transform that stores rec under profile, replacing any earlier entry.
         */
        private fun venvState(profile: String, rec: ProfileRecord): (RuntimeState) -> RuntimeState =
            { it.copy(profiles = it.profiles + (profile to rec)) }

        /**
         * Keys by rec's profile name and stores next in its place.
         */
        private fun RuntimeState.applyDevice(rec: ProfileRecord, next: ProfileRecord): RuntimeState =
            copy(profiles = profiles + (rec.profile to next))

        private fun torchLine(line: String): String = line.trim()

        private fun pythonLine(line: String): String = line.trim()

        private fun pythonState(version: String, interpreter: File, now: String, state: RuntimeState): RuntimeState =
            state.copy(python = PythonRecord(version, interpreter.path, now))

        /**
         * Builds the state after a passed probe: report JSON, merged packages, key, no error, a
         * PROBE stamp and a verification time.
         */
        private fun withProbeReport(rec: ProfileRecord, report: ProbeReport, now: String, probeKey: ProbeKey, s: RuntimeState): RuntimeState {
            // Falls back to rec when the store has no record for the profile.
            val latest = s.profiles[rec.profile] ?: rec
            val next = latest.copy(
                // The raw probe JSON is stored as-is.
                probe = report.raw,
                // Entry-merge: the report's packages replace matching entries, the rest are kept.
                packages = latest.packages + report.packages,
                probeKey = probeKey,
                probeError = null,
                steps = latest.steps + (ProvisionStep.PROBE.wire to now),
                verifiedAt = now,
            )
            // Only this profile's entry changes; the rest of the state is copied.
            return s.copy(profiles = s.profiles + (rec.profile to next))
        }

        // A failed probe drops the stored probe JSON and records the probe key and the error.
        private fun withProbeFailure(rec: ProfileRecord, probeKey: ProbeKey, outcome: VenvProbeOutcome.Failed, s: RuntimeState): RuntimeState {
            // Keeps the latest stored record but clears its probe JSON, so extraEnvFor and summary
            // see no report.
            val latest = s.profiles[rec.profile] ?: rec
            return s.copy(profiles = s.profiles + (rec.profile to latest.copy(probe = null, probeKey = probeKey, probeError = outcome.message)))
        }

        /**
         * Any earlier bundle-check record is cleared, a deferred failure is kept as the last
         * failure, and the run key is stamped on every call.
         */
        private fun withRecordedProfile(
            profile: String,
            deferred: ProvisionFailure?,
            now: String,
            state: RuntimeState,
        ): RuntimeState =
            state.copy(
                platform = key,
                activeProfile = profile,
                bundleCheck = null,
                lastFailure = deferred?.let { f ->
                    FailureRecord(f.code, f.message, f.step.wire, f.retryable, now)
                },
            )

        /**
         * Writes into result as a side effect, which mark reads after the update.
         */
        private fun withStepMarked(rec: ProfileRecord, result: Ref.ObjectRef<ProfileRecord>, step: String, now: String, s: RuntimeState): RuntimeState {
            val latest = s.profiles[rec.profile] ?: rec
            result.element = latest.copy(steps = latest.steps + (step to now))
            return s.copy(profiles = s.profiles + (rec.profile to result.element))
        }

        private fun withStepUnmarked(rec: ProfileRecord, step: String, s: RuntimeState): RuntimeState {
            // An absent profile leaves the state unchanged. Removing ASSERT along with the step
            // keeps a device check from outliving the sync it tested.
            val latest = s.profiles[rec.profile] ?: return s
            // Clear the ASSERT step too.
            return s.copy(
                profiles = s.profiles +
                    (rec.profile to latest.copy(steps = latest.steps - step - ProvisionStep.ASSERT.wire)),
            )
        }
    }
}
