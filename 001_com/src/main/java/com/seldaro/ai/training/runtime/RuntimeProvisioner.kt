package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.runtime.VerifiedArtifactFetcher
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.RuntimeStatus
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.probe.CapabilityService
import com.seldaro.ai.training.probe.CommandRunner
import com.seldaro.ai.training.probe.HostHints
import com.seldaro.ai.training.probe.HostPlatform
import com.seldaro.ai.training.probe.HostProbe
import com.seldaro.ai.training.probe.VenvProbe
import java.io.File
import java.time.Instant
import kotlin.text.Charsets
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The trainer runtime implementation: reports capabilities, serves the training spec
 * schema and examples, and provisions the runtime.
 */
class RuntimeProvisioner(
    private val dirs: TrainingDirs,
    private val capabilityService: CapabilityService,
    private val bundle: TrainerBundle = TrainerBundle(),
    private val llama: LlamaCppProvisioner? = null,
    private val hostProbe: HostProbe = HostProbe(),
    private val pinsProvider: () -> RuntimePins = { RuntimePins.fromBundle(bundle) },
    private val venvProbe: VenvProbe = VenvProbe(),
    private val fetcher: VerifiedArtifactFetcher = VerifiedArtifactFetcher(),
    private val commands: CommandRunner = CommandRunner.Default,
    private val platform: HostPlatform = HostPlatform.current(),
    private val parentEnv: Map<String, String> = System.getenv(),
    private val windowsFacts: (HostHints) -> WindowsPathFacts = { h -> windowsFactsFor(parentEnv, h) },
    private val freeSpace: (File) -> Long = { f -> freeSpaceOf(f) },
    private val timeouts: ProvisionTimeouts = ProvisionTimeouts(),
    private val clock: () -> Instant = { Instant.now() },
) : TrainerRuntime {

    private val os: DesktopOs = platform.desktopOs

    // Runs during construction, so it can only use constructor parameters and properties declared
    // above it.
    private val _status = MutableStateFlow(statusFromState())
    // Read-only view, so only this class can publish status changes.
    override val status: StateFlow<RuntimeStatus> = _status.asStateFlow()

    override suspend fun capabilities(refresh: Boolean): CapabilityReport =
        capabilityService.report(refresh)

    override fun specSchemaJson(): String {
        // With a dev bundle override, prefer the schema kept next to the override directory.
        val override = TrainerBundle.devOverride(parentEnv)
        if (override != null) {
            // An override of /work/bundle resolves to /work/schema/training-spec.v1.schema.json.
            // If the override has no parent, java.io.File resolves "schema/..." against the
            // working directory.
            val sibling = File(File(override.parentFile, "schema"), "training-spec.v1.schema.json")
            // Read as UTF-8 whatever the platform default charset is. A missing sibling, or a
            // directory at that path, falls through to the bundled schema.
            if (sibling.isFile) return sibling.readText(Charsets.UTF_8)
        }
        return bundle.readSchema()
    }

    override fun specExample(name: String): String? = bundle.readExample(name)

    /** Provisions the runtime without building llama.cpp. */
    override fun provision(profile: String?): Flow<ProvisionProgress> =
        provision(profile, buildLlamaCpp = false)

}
