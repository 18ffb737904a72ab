package com.seldaro.ai.training.runtime

import com.seldaro.ai.runtime.LlamaToolchain
import com.seldaro.ai.runtime.LlamaToolchainStatus
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.probe.HostProbe
import java.io.File
import java.time.Instant
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow

// Provisions the llama.cpp runtime: picks a variant, reuses or installs a build,
// verifies it and records the result.
class LlamaCppProvisioner internal constructor(
    private val hostProbe: HostProbe,
    private val clock: () -> Instant,
    private val pins: () -> RuntimePins,
    private val _status: MutableStateFlow<LlamaToolchainStatus>,
) : LlamaToolchain {

    internal suspend fun ProducerScope<ProvisionProgress>.ensureLocked(layout: TrainingLayout, buildFromSource: Boolean) {
        val pins = requirePins()
        val tag = pins.llamaCpp.tag
        _status.value = LlamaToolchainStatus.Provisioning(ProvisionProgress.Step("llama", 0, 1, "choosing variant"))
        val hints = hostProbe.probe()
        val choice = when (val c = chooseVariant(hints, pins)) {
            is VariantChoice.None -> throw ProvisionFailure("llama_runtime_missing", c.reason, ProvisionStep.LLAMA, false)
            is VariantChoice.Chosen -> c
        }
        choice.note?.let { send(ProvisionProgress.Warning("llama_runtime_missing", it)) }
        if (!TrainingDirs.isAscii(layout.root.path)) {
            send(ProvisionProgress.Warning("non_ascii_path", "llama.cpp native code may not open non-ASCII paths under ${layout.root}"))
        }

        val build = if (buildFromSource) "source" else "release"
        val recorded = store().read().llama
        // A recorded build is reused only if tag, variant and build kind match and its bin
        // directory still exists; a source build also satisfies a release request, but never the
        // reverse.
        val fresh = recorded != null
            && recorded.tag == tag && recorded.variant == choice.key
            && (recorded.build == build || (!buildFromSource && recorded.build == "source"))
            && File(recorded.binDir).isDirectory
        if (fresh) {
            step(this, "verifying the installed ${choice.key} (${recorded.build}) build")
            // A failed check is only a warning here; control falls through to a full reinstall
            // below.
            when (val ok = verify(File(recorded.binDir), File(recorded.libDir), choice, recorded.build, pins)) {
                is Verification.Ok -> {
                    // Even a reused build is recorded again so the device and version reflect this
                    // verification.
                    record(layout, recorded.copy(device = ok.device?.line, deviceSeen = true, version = ok.version))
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

        val dir = if (!buildFromSource) installRelease(this, layout, pins, choice) else buildFromSourceLocked(this, layout, pins, choice, hints)
        val bin = File(dir, "bin")
        val lib = File(dir, "lib")
        step(this, "verifying llama-server with ${choice.pins.expectDevice ?: "no GPU expected"}")
        when (val v = verify(bin, lib, choice, build, pins)) {
            is Verification.Failed -> throw ProvisionFailure("llama_runtime_missing",
                v.message + remedy(hints, choice, buildFromSource), ProvisionStep.LLAMA, false, tail = v.tail)
            is Verification.Ok -> {
                // Downloaded archives are deleted only after verification passes, so a failed
                // install keeps them on disk.
                if (!buildFromSource) removeDownloads(layout, listOf(choice.pins.asset) + choice.pins.companions)
                val now = clock().toString()
                // The source directory is kept only when the recorded source checkout has the same
                // tag as this install.
                record(layout, LlamaRecord(
                    tag = tag, variant = choice.key, build = build,
                    binDir = bin.path, libDir = lib.path,
                    sourceDir = store().read().llamaSource?.let { s -> s.dir.takeIf { s.tag == tag } },
                    device = v.device?.line, deviceSeen = true, version = v.version, installedAt = now,
                ))
                ready(tag, choice.key, v.device?.line)
                // Empty when no device was reported, so the message simply ends after the build
                // kind.
                val sees = v.device?.let { " sees ${it.line}" } ?: ""
                send(ProvisionProgress.Done("llama.cpp $tag ${choice.key} ($build)$sees"))
            }
        }
    }
}
