/*
 * Assembles a training capability report for this host from a live host probe, the runtime state
 * file, per-profile trainer probe results, the llama.cpp install and the inference provider. The
 * layout and the store are rebuilt from capabilityDirProvider on every use, so a changed directory
 * takes effect on the next call. report and measureMemcg run the venv probe for the active profile
 * when asked, write the result through store().update, and build their answer from what was
 * stored.
 */
package com.seldaro.ai.training.probe

import com.russhwolf.settings.Settings
import com.seldaro.ai.engine.inference.InferenceCapabilityProvider
import com.seldaro.ai.platform.freeDiskSpaceBytes
import com.seldaro.ai.training.AcceleratorInfo
import com.seldaro.ai.training.BackendInfo
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.DiskInfo
import com.seldaro.ai.training.HostInfo
import com.seldaro.ai.training.LlamaInfo
import com.seldaro.ai.training.MemoryInfo
import com.seldaro.ai.training.MethodMatrix
import com.seldaro.ai.training.RuntimeInfo
import com.seldaro.ai.training.runtime.LlamaCppProvisioner
import com.seldaro.ai.training.runtime.MemcgRecord
import com.seldaro.ai.training.runtime.ProfileRecord
import com.seldaro.ai.training.runtime.ProvisionStep
import com.seldaro.ai.training.runtime.RuntimePins
import com.seldaro.ai.training.runtime.RuntimeState
import com.seldaro.ai.training.runtime.RuntimeStateStore
import com.seldaro.ai.training.runtime.TrainerBundle
import com.seldaro.ai.training.runtime.TrainingLayout
import java.io.File
import java.time.Instant
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * The host's training capabilities: the host probe, the provisioned runtime recorded in
 * `runtime.json` under the training root that [capabilityDirProvider] names, the trainer probe
 * stored per profile, llama.cpp and the inference back ends.
 */
class CapabilityService(
    private val capabilityDirProvider: () -> File,
    private val pinsProvider: () -> RuntimePins?,
    private val bundle: TrainerBundle,
    private val hostProbe: HostProbe,
    private val llamaCpp: LlamaCppProvisioner?,
    private val inference: InferenceCapabilityProvider?,
    private val settings: Settings?,
    private val venvProbe: VenvProbe = VenvProbe(),
    private val parentEnv: Map<String, String> = System.getenv(),
) {
    /**
     * Called on each use rather than cached, so the directory is resolved anew every time.
     */
    private fun layout() = TrainingLayout(capabilityDirProvider())

    private fun store() = RuntimeStateStore(layout().runtimeJson)

    /** The report; with [fresh] the trainer probe of the active profile runs again first. */
    suspend fun report(fresh: Boolean = false): CapabilityReport {
        // The host is probed on every report, whether or not fresh is set.
        val hints = hostProbe.probe()
        // The reprobe writes to the store, so the state is read only after it. Reading it first
        // would report the previous probe.
        if (fresh) active(store().read())?.let { rec -> reprobe(rec) }
        val state = store().read()
        val layout = layout()
        // A profile counts only once its sync step is recorded and its interpreter file exists, so
        // a deleted venv drops out of both backends and methods.
        val recorded = state.profiles.values.filter { it.done(ProvisionStep.SYNC.wire) && File(it.python).isFile }
        // Every recorded profile is listed as available. verified means a probe result is stored,
        // and reason carries the last probe error.
        val backends = recorded.map { rec ->
            BackendInfo(
                id = rec.backend ?: rec.profile,
                available = true,
                verified = rec.probe != null,
                profile = rec.profile,
                reason = rec.probeError,
            )
        }
        // Keyed like the backend id and limited to profiles that have a probe. Two profiles with
        // the same backend collapse to the later one, because toMap keeps the last pair.
        val methods = recorded.mapNotNull { rec ->
            rec.probe?.let { (rec.backend ?: rec.profile) to ProbeReport.fromJson(it).methodMatrix() }
        }.toMap()
        // The runtime counts as ready only when the active profile passes the same check as the
        // recorded profiles.
        val active = active(state)
        return CapabilityReport(
            host = HostInfo(hints.hostName, hints.platform.os, hints.platform.arch, hints.distro),
            memory = MemoryInfo(
                totalBytes = hints.memory.totalBytes,
                availableBytes = hints.memory.availableBytes,
                source = hints.memory.source,
                reserveBytes = CapabilityReport.defaultReserveBytes(hints.memory.totalBytes),
                memcgDelegated = hints.memcgDelegated,
                memcgChargesCuda = state.memcg?.chargesCuda,
            ),
            disk = DiskInfo(layout.root.path, freeDiskSpaceBytes(layout.root.path)),
            runtime = RuntimeInfo(
                state = if (active != null) "ready" else "absent",
                profile = active?.profile,
                uv = state.uv?.version,
                python = state.python?.version,
                trainer = state.trainer?.version,
                protocol = state.trainer?.protocol,
                packages = active?.packages ?: emptyMap(),
                devOverride = TrainerBundle.devOverride(parentEnv) != null,
                verifiedAt = active?.verifiedAt,
            ),
            accelerators = hints.nvidia.map { AcceleratorInfo("cuda", it.name, it.computeCapability, it.driver, it.memoryBytes) },
            backends = backends,
            methods = MethodMatrix(methods),
            llama = llamaInfo(state),
            inference = inference?.inferenceReport(),
        )
    }

    /** Whether a CUDA allocation is charged to the memory cgroup, measured by the trainer probe. */
    suspend fun measureMemcg(): MemcgRecord {
        // One timestamp serves both as measuredAt and as the store's update time.
        val now = Instant.now().toString()
        // Without a usable active profile nothing runs, and the skipped record is returned without
        // being stored.
        val rec = active(store().read())
            ?: return MemcgRecord(result = "skipped", reason = "runtime_not_provisioned", measuredAt = now)
        // Runs a quick probe with the memcg measurement switched on. The id passed is the backend
        // name when one is set, otherwise the profile name.
        val outcome = venvProbe.probe(invocation(rec), rec.backend ?: rec.profile, quick = true, measureMemcg = true)
        val record = when (outcome) {
            is VenvProbeOutcome.Failed -> MemcgRecord(result = "failed", reason = outcome.message, measuredAt = now)
            is VenvProbeOutcome.Ok -> {
                // Each field is read defensively: a missing memcg object or key gives null, and a
                // missing result becomes unknown.
                val memcg = outcome.value.memcg
                MemcgRecord(
                    chargesCuda = (memcg?.get("charges_cuda") as? JsonPrimitive)?.booleanOrNull,
                    result = (memcg?.get("result") as? JsonPrimitive)?.contentOrNull ?: "unknown",
                    reason = (memcg?.get("reason") as? JsonPrimitive)?.contentOrNull,
                    measuredAt = now,
                    driver = hostProbe.probe().driverVersion,
                )
            }
        }
        // Both failed and measured records are stored, each replacing the earlier memcg record
        // that report exposes as memcgChargesCuda.
        store().update(now) { it.copy(memcg = record) }
        return record
    }

    /**
     * Runs a full probe for one profile and stores the outcome on that profile's record.
     */
    private suspend fun reprobe(rec: ProfileRecord) {
        val now = Instant.now().toString()
        when (val outcome = venvProbe.probe(invocation(rec), rec.backend ?: rec.profile, quick = false)) {
            is VenvProbeOutcome.Ok -> store().update(now) { s ->
                val latest = s.profiles[rec.profile] ?: rec
                // The record is looked up again inside update, so fields changed since rec was
                // read are kept. New package versions override older ones by key, and a success
                // clears the error and stamps verifiedAt.
                s.copy(profiles = s.profiles + (rec.profile to latest.copy(
                    probe = outcome.value.raw, packages = latest.packages + outcome.value.packages,
                    probeError = null, verifiedAt = now,
                )))
            }
            is VenvProbeOutcome.Failed -> store().update(now) { s ->
                val latest = s.profiles[rec.profile] ?: rec
                // A failure clears the stored probe and records the message but leaves verifiedAt
                // unchanged, so report then shows the profile as unverified with this reason.
                s.copy(profiles = s.profiles + (rec.profile to latest.copy(probe = null, probeError = outcome.message)))
            }
        }
    }

    /**
     * Returns null when no profile is active, when the named profile has no record, or when that
     * record fails the sync-and-interpreter check.
     */
    private fun active(state: RuntimeState): ProfileRecord? =
        state.activeProfile?.let { state.profiles[it] }
            ?.takeIf { it.done(ProvisionStep.SYNC.wire) && File(it.python).isFile }

    private fun invocation(rec: ProfileRecord): TrainerInvocation {
        val state = store().read()
        // When set, the developer override tree replaces the trainer directory recorded in state.
        val trainerDir = TrainerBundle.devOverride(parentEnv)?.path ?: state.trainer?.dir.orEmpty()
        // The interpreter path comes from the profile record, while hfHome and the working
        // directory come from the current layout.
        return TrainerInvocation(File(rec.python), trainerDir, layout().hfHome, workingDir = layout().runtimeDir)
    }

    private fun llamaInfo(state: RuntimeState): LlamaInfo? {
        // A throwing pins provider is treated as having no pins, so it does not fail the whole
        // report.
        val pins = runCatching { pinsProvider() }.getOrNull()
        // With no llama record, the result is null when there are no pins, and otherwise an
        // unavailable entry naming the pinned tag.
        val rec = state.llama ?: return pins?.let { LlamaInfo(available = false, tag = it.llamaCpp.tag, reason = "not installed") }
        // Availability follows whether the provisioner resolves paths now, not the stored record.
        // The record still supplies the tag, variant, build and device.
        val current = llamaCpp?.paths() != null
        return LlamaInfo(
            available = current, tag = rec.tag, variant = rec.variant, build = rec.build,
            device = rec.device, verified = rec.verified,
            reason = if (current) null else "the installed build does not match the pin ${pins?.llamaCpp?.tag}",
        )
    }
}
