package com.seldaro.ai.ui.screens.training

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.NoopLocalModelRegistry
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.training.NoopTrainingController
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.training.TrainingTargetsStore
import com.seldaro.ai.training.remote.RemoteTrainingClients
import com.seldaro.ai.training.remote.RemoteTrainingController
import com.seldaro.ai.training.trainingJson
import com.seldaro.ai.viewmodel.HubLookup
import com.seldaro.ai.viewmodel.TrainingHost
import org.koin.mp.KoinPlatformTools

/**
 * Everything the training surfaces need to reach a backend.
 */
class TrainingEnvironment(
    val platform: PlatformCapabilities,
    private val local: TrainingController?,
    val targets: TrainingTargetsStore?,
    private val remoteClients: RemoteTrainingClients?,
    val registry: LocalModelRegistry = NoopLocalModelRegistry,
    val fileSystem: FileSystem? = null,
    val credentials: CredentialStorage? = null,
    /** Hub lookups for picking a base model by name, or null when none is bound. */
    val hubLookup: HubLookup? = null,
) {
    /** Whether a real local trainer is bound, rather than none or a no-op stub. */
    val localWired: Boolean
        get() = local != null && local !is NoopTrainingController

    /** What one execution context can really do. */
    fun availability(targets: List<TrainingTarget>): TrainingAvailability =
        TrainingAvailability.of(platform, targets)

    /**
     * The controller for one host.
     *
     * When nothing can serve the host, a [NoopTrainingController] carrying the reason is returned.
     */
    fun controllerFor(host: TrainingHost): TrainingController = when (host) {
        is TrainingHost.Local -> local ?: localFallback
        is TrainingHost.Remote -> {
            // An unknown target gets a reason naming it, distinct from the generic remote fallback
            // used when no client can be built.
            val target = targets?.get(host.target)
                ?: return NoopTrainingController(
                    "No training target named '${host.target}' is configured.",
                )
            // Built when asked.
            remoteClients?.forTarget(target) ?: remoteFallback
        }
    }

    /**
     * What a trained base could be derived from, on this host.
     *
     * Local goes straight to the registry, refreshing it when it holds nothing. Remote asks the
     * target's controller; rows that do not decode are skipped.
     */
    suspend fun modelsOn(host: TrainingHost): List<LocalModelRecord> = when (host) {
        is TrainingHost.Local -> registry.records.value.ifEmpty { registry.refresh() }
        is TrainingHost.Remote -> {
            // Any controller that is not a RemoteTrainingController, such as a fallback for an
            // unknown target or unbound clients, yields no rows rather than an error.
            val remote = controllerFor(host) as? RemoteTrainingController
            val rows = remote?.localModels().orEmpty()
            rows.mapNotNull { row ->
                runCatching {
                    // Each row decodes on its own, so one malformed row is dropped without losing
                    // the rest.
                    trainingJson.decodeFromJsonElement(LocalModelRecord.serializer(), row)
                }.getOrNull()
            }
        }
    }

    /** The target's endpoint stripped to something worth putting under a heading. */
    fun label(host: TrainingHost): String = when (host) {
        is TrainingHost.Local -> LOCAL_LABEL
        is TrainingHost.Remote -> {
            val target = targets?.get(host.target)
            val where = target?.endpoint?.substringAfter("://")
            // A missing target or endpoint falls back to the bare target name.
            if (where != null) "${host.target} via $where" else host.target
        }
    }

    /**
     * Built once per environment and only when first needed, so every miss returns the same
     * instance.
     */
    private val localFallback: NoopTrainingController by lazy {
        NoopTrainingController(LOCAL_NOT_WIRED)
    }

    private val remoteFallback: NoopTrainingController by lazy {
        NoopTrainingController(REMOTE_NOT_WIRED)
    }

    companion object {
        const val LOCAL_LABEL = "This machine"
        const val LOCAL_NOT_WIRED =
            "Training is not wired into this build yet: the training runtime has no controller bound on this machine."
        const val REMOTE_NOT_WIRED = "Remote training targets are not wired into this build yet."
    }
}

/**
 * The training-screen environment, resolved from the root scope of the default Koin context (the
 * [TrainingController], [TrainingTargetsStore], [RemoteTrainingClients], the local registry, the
 * file system, the credentials and the capabilities) and the [hubLookup] bridge passed in by the
 * caller.
 *
 * Null entries mean the dependency could not be resolved. The capabilities fall back to
 * `PlatformCapabilities.wasm` and the registry to [NoopLocalModelRegistry].
 *
 * The environment is remembered per hubLookup, so passing a different instance rebuilds it and
 * resolves every dependency again.
 */
@Composable
fun rememberTrainingEnvironment(hubLookup: HubLookup? = null): TrainingEnvironment = remember(hubLookup) {
    // Only the individual gets below are wrapped in runCatching; this lookup of the context is not.
    val koin = KoinPlatformTools.defaultContext().get()
    // Each dependency is resolved on its own, so one missing or failing definition leaves just that
    // entry null or at its fallback.
    TrainingEnvironment(
        platform = runCatching { koin.get<PlatformCapabilities>() }.getOrNull() ?: PlatformCapabilities.wasm,
        local = runCatching { koin.get<TrainingController>() }.getOrNull(),
        targets = runCatching { koin.get<TrainingTargetsStore>() }.getOrNull(),
        remoteClients = runCatching { koin.get<RemoteTrainingClients>() }.getOrNull(),
        registry = runCatching { koin.get<LocalModelRegistry>() }.getOrNull() ?: NoopLocalModelRegistry,
        fileSystem = runCatching { koin.get<FileSystem>() }.getOrNull(),
        credentials = runCatching { koin.get<CredentialStorage>() }.getOrNull(),
        hubLookup = hubLookup,
    )
}
