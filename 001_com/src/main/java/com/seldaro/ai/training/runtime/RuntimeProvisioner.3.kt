package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.CrossProcessFileLock
import com.seldaro.ai.platform.LockUnavailableException
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.RuntimeStatus
import com.seldaro.ai.training.ShortRunResult
import com.seldaro.ai.training.TrainerLaunch
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.probe.CommandRunner
import com.seldaro.ai.training.probe.TrainerInvocation
import com.seldaro.ai.training.probe.VenvProbe
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Provisions and verifies the training runtime described by `runtime.json`: resolves launch specs
 * for provisioned profiles, runs short trainer commands, and verifies or upgrades the extracted
 * trainer tree.
 */
class RuntimeProvisioner(
    private val dirs: TrainingDirs,
    private val bundle: TrainerBundle,
    private val llama: LlamaCppProvisioner?,
    private val venvProbe: VenvProbe,
    private val commands: CommandRunner,
    private val parentEnv: Map<String, String>,
    private val _status: MutableStateFlow<RuntimeStatus>,
) : TrainerRuntime {

    /**
     * The launch spec to train [profile]; null when the profile is not recorded, is not
     * launchable, or no trainer tree is known (neither a dev override nor a published tree).
     */
    override fun launchFor(profile: String): TrainerLaunch? {
        val layout = dirs.layout()
        val state = RuntimeStateStore(layout.runtimeJson).read()
        val rec = state.profiles[profile] ?: return null
        if (!launchable(rec, state)) return null
        val trainerDir = TrainerBundle.devOverride(parentEnv)?.path
            ?: state.trainer?.dir
            ?: return null
        return TrainerLaunch(
            python = rec.python,
            trainerDir = trainerDir,
            profile = profile,
            expectedLockSha256 = rec.lockSha256,
            extraEnv = extraEnvFor(rec),
            llamaCpp = llama?.paths(),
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
        // Candidates are tried in order: the recorded active profile first (dropped when null),
        // then the training profiles. The first launchable one wins, so a repeated name costs
        // nothing.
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

        // As in launchFor, a dev override takes precedence over the published trainer tree.
        val trainerDir = TrainerBundle.devOverride(parentEnv)?.path
            ?: state.trainer!!.dir
        val invocation = TrainerInvocation(
            python = File(profile.python),
            trainerDir = trainerDir,
            hfHome = layout.hfHome,
            extraEnv = extraEnvFor(profile),
            runtimeDir = layout.runtimeDir,
        )
        val out = commands.run(
            cmd = venvProbe.argv(invocation.python, args),
            env = venvProbe.env(invocation, fenced = false),
            timeoutMillis = timeoutMillis,
            workingDir = layout.runtimeDir,
            stdinText = stdin,
        )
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
        // Hashing and extraction do blocking file I/O, so they run on the IO dispatcher.
        verifyTrainerTree()
    }

    private suspend fun verifyTrainerTree(): BundleCheck? {
        if (TrainerBundle.devOverride(parentEnv) != null) return null   // dev roots are never verified
        val layout = dirs.layout()
        val store = RuntimeStateStore(layout.runtimeJson)
        val published = store.read().trainer ?: return null  // not provisioned: nothing to verify
        val lock = LlamaCppProvisioner.provisionLock(layout)
        val manifest = try {
            bundle.manifest()
        } catch (e: BundleCorruptException) {
            // An unreadable manifest is recorded as corrupt against the published directory, and
            // no upgrade is attempted.
            return recordBundleCheck(
                layout,
                BundleCheck.Corrupt(File(published.dir), listOf("MANIFEST.json (${e.message})"), emptyList(), emptyList()),
            )
        }
        // A changed manifest hash means the published tree is stale, so the new tree is extracted
        // instead of the old one being verified.
        if (published.treeSha256 != manifest.treeSha256) {   // upgrade detected
            return extractUpgrade(layout, lock)
        }
        val treeDir = File(published.dir)
        val check = bundle.verify(treeDir)
        return recordBundleCheck(layout, check)
    }

    private suspend fun extractUpgrade(layout: TrainingLayout, lock: CrossProcessFileLock): BundleCheck? {
        return try {
            // Waits at most 2 seconds for the provisioning lock. If another holder keeps it, the
            // upgrade is deferred and this returns null rather than blocking owner start.
            lock.withLock(timeoutMillis = 2_000) {
                val extracted = bundle.extract(layout)
                val m = extracted.manifest
                val now = now()
                // The old bundleCheck is cleared because it described the previous tree, not the
                // one just extracted.
                RuntimeStateStore(layout.runtimeJson).update(now) { state ->
                    state.copy(
                        trainer = TrainerRecord(
                            trainerVersion = m.trainerVersion,
                            protocol = m.protocol,
                            specRevision = m.specRevision,
                            treeSha256 = m.treeSha256,
                            dir = extracted.dir.path,
                            installedAt = now,
                        ),
                        bundleCheck = null,
                    )
                }
                // Status is rebuilt only after runtime.json is updated, so it reports the new
                // trainer record.
                _status.value = statusFromState()
                BundleCheck.Ok(extracted.dir, m.files.size)
            }
        } catch (e: LockUnavailableException) {
            // Another holder has the provisioning lock; the upgrade is deferred.
            Logger.i("RuntimeProvisioner",
                "trainer upgrade extraction deferred (provisioning in progress): ${e.message}")
            null
        } catch (e: BundleCorruptException) {
            // No extracted directory exists here, so the corruption is recorded against the
            // trainer root.
            recordBundleCheck(
                layout,
                BundleCheck.Corrupt(layout.trainerRoot, listOf(e.message ?: "the classpath bundle"), emptyList(), emptyList()),
            )
        } catch (e: IOException) {
            Logger.w("RuntimeProvisioner", "cannot extract the upgraded trainer under ${layout.trainerRoot}: ${e.message}")
            // Status is rebuilt from whatever runtime.json now records, so it stays consistent
            // even when extraction failed partway.
            _status.value = statusFromState()
            null
        }
    }

}
