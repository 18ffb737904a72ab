package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.runtime.ArchiveExtract
import com.seldaro.ai.runtime.FetchProgress
import com.seldaro.ai.runtime.FetchResult
import com.seldaro.ai.runtime.VerifiedArtifactFetcher
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.RuntimeStatus
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.probe.CommandRunner
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow

class RuntimeProvisioner(
    private val llama: LlamaCppProvisioner?,
    private val fetcher: VerifiedArtifactFetcher,
    private val commands: CommandRunner,
    private val parentEnv: Map<String, String>,
    private val freeSpace: (File) -> Long?,
    private val os: DesktopOs,
    private val _status: MutableStateFlow<RuntimeStatus>,
) : TrainerRuntime {

    private inner class Run(
        val out: ProducerScope<ProvisionProgress>,
        private val layout: TrainingLayout,
        private val onStep: (ProvisionStep) -> Unit,
        private val store: RuntimeStateStore,
        private val key: String,
        private var currentProfileLabel: String,
    ) {

        private suspend fun begin(step: ProvisionStep, message: String? = null) {
            onStep(step)
            val progress = step.progress(message)
            _status.value = RuntimeStatus.Provisioning(currentProfileLabel, step.wire, progress)
            out.send(progress)
        }

        suspend fun admission(
            profile: String,
            pins: RuntimePins,
        ) {
            currentProfileLabel = profile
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
            var needed = 0L
            if ((state.uv?.version != pins.uv.version)) {
                needed += 80 * 1_048_576L
            }
            if ((state.python?.version != pins.python.version)) {
                needed += 120 * 1_048_576L
            }
            // These 8 MiB are always counted, whatever the stored state.
            needed += 8 * 1_048_576L
            val syncedAlready = state.profiles[profile]?.done(ProvisionStep.SYNC.wire) == true
            if (!syncedAlready) {
                needed += DiskBudget.profileBytes(profile)
            }
            if (llama != null && state.llama?.tag != pins.llamaCpp.tag) {
                needed += (700 * 1_048_576L)
            }
            // The convert profile counts only when it is supported for this key and not yet
            // synced. It then adds its profile size plus 150 MiB.
            if (pins.supports("convert", key) &&
                state.profiles["convert"]?.done(ProvisionStep.SYNC.wire) != true
            ) {
                needed += DiskBudget.profileBytes("convert") + 150 * 1_048_576L
            }
            // The 1.2 factor is headroom over the estimate. A fresh host with no uv or Python,
            // ignoring profile and llama bytes, needs 80 + 120 + 8 = 208 MiB, so the budget is 249
            // MiB after truncation.
            val budget = (needed * 1.2).toLong()
            val free = freeSpace(layout.root)
            // A null from freeSpace means the size is unknown. Admission then continues with a
            // progress note instead of failing.
            if (free != null) {
                if (free < budget) {
                    throw ProvisionFailure(
                        "insufficient_disk",
                        "setup needs about ${budget / 1_048_576} MiB on ${layout.root} " +
                            "(budget × 1.2), ${free / 1_048_576} MiB is free",
                        ProvisionStep.ADMISSION,
                        recoverable = true,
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
            begin(
                ProvisionStep.UV,
                "uv ${pins.uv.version}",
            )
            val asset = pins.uvAsset(key)
                ?: throw ProvisionFailure(
                    "unsupported_host",
                    "no uv build is pinned for $key",
                    ProvisionStep.UV,
                    recoverable = false,
                )
            val binName = asset.binary
                ?: if (os == DesktopOs.WINDOWS) "uv.exe" else "uv"
            val uvDir = layout.uvDir(pins.uv.version)
            val binary = File(uvDir, binName)
            val tool = UvTool(binary, layout, commands, parentEnv, os)

            val state = store.read()
            // Reuse needs three things: a matching archive hash, the binary on disk and a matching
            // reported version. If any of them fails, uv is fetched and installed again.
            if (state.uv?.archiveSha256 == asset.sha256 && binary.isFile) {
                if (uvVersionMatches(tool, pins)) {
                    out.send(ProvisionStep.UV.progress("uv ${pins.uv.version} already installed"))
                    return tool
                }
            }

            val archive = File(
                layout.downloadsDir,
                "uv-${pins.uv.version}-$key-${LlamaCppProvisioner.fileName(asset.url)}",
            )
            val fetched = fetcher.fetch(
                asset.url,
                asset.sha256,
                archive,
                FetchProgress { done, total ->
                    out.trySend(ProvisionProgress.Transfer("uv ${pins.uv.version}", done, total))
                },
            )
            if (fetched is FetchResult.Failed) {
                throw ProvisionFailure.fromFetch(fetched, "uv ${pins.uv.version}", ProvisionStep.UV)
            }

            // Extract to staging, then install the binary alone.
            val parent = uvDir.parentFile
            parent.mkdirs()
            // The random suffix stops staging directories from different runs from colliding.
            val staging = File(parent, ".tmp-uv-${UUID.randomUUID()}")
            try {
                try {
                    ArchiveExtract.extract(archive, staging)
                } catch (e: IOException) {
                    throw ProvisionFailure(
                        "download_failed",
                        "cannot extract ${archive.name}: ${e.message}",
                        ProvisionStep.UV,
                        recoverable = false,
                    )
                }
                // The first file with the binary's name is taken, at any depth in the archive.
                val found = staging.walkTopDown().firstOrNull { it.isFile && it.name == binName }
                    ?: throw ProvisionFailure(
                        "download_failed",
                        "the pinned uv archive contains no $binName",
                        ProvisionStep.UV,
                        recoverable = false,
                    )
                uvDir.mkdirs()
                Files.move(found.toPath(), binary.toPath(), StandardCopyOption.REPLACE_EXISTING)
                // The second argument grants execute permission to all users, not just the owner.
                if (os != DesktopOs.WINDOWS) {
                    binary.setExecutable(true, false)
                }
            } finally {
                // Staging is removed on success and on failure. The binary has already been moved
                // out of it by then.
                staging.deleteRecursively()
            }

            // The binary is checked after it is moved into place. If the check fails, the store
            // keeps its old uv record, so the next run reinstalls.
            if (!uvVersionMatches(tool, pins)) {
                throw ProvisionFailure(
                    "download_failed",
                    "the installed uv does not report version ${pins.uv.version}",
                    ProvisionStep.UV,
                    recoverable = false,
                )
            }

            // The archive is deleted and the record written only after the version check passes. A
            // stored uv record therefore always points at a verified binary.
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
    }
}
