package com.seldaro.ai.ui.screens.training

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.NoopLocalModelRegistry
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingTargetsStore
import com.seldaro.ai.training.remote.RemoteTrainingClients
import com.seldaro.ai.viewmodel.HubLookup
import org.koin.mp.KoinPlatformTools

/**
 * The training-screen environment, resolved from two sources:
 *
 *  - the root scope of the default Koin context (via `KoinPlatformTools`), for
 *    the [TrainingController], [TrainingTargetsStore], [RemoteTrainingClients],
 *    the local registry, the file system, and capabilities; and
 *  - the [hubLookup] bridge passed in by the caller.
 *
 * Null entries mean the dependency could not be resolved. [capabilities] falls
 * back to `PlatformCapabilities.wasm` and [localRegistry] to
 * [NoopLocalModelRegistry].
 */
@Immutable
data class TrainingEnvironment(
  val capabilities: PlatformCapabilities,
  val controller: TrainingController?,
  val targetsStore: TrainingTargetsStore?,
  val remoteClients: RemoteTrainingClients?,
  val localRegistry: LocalModelRegistry,
  val files: FileSystem?,
  val credentials: CredentialStorage?,
  val hubLookup: HubLookup?,
)

/**
 * The environment is remembered per hubLookup, so passing a different instance rebuilds it and
 * resolves every dependency again.
 */
@Composable
fun rememberTrainingEnvironment(hubLookup: HubLookup? = null): TrainingEnvironment = remember(hubLookup) {
  /**
   * Only the individual gets below are wrapped in runCatching; this root-scope lookup is not.
   */
  val koin = KoinPlatformTools.defaultContext().get().scopeRegistry.rootScope
  /**
   * Each dependency is resolved on its own, so one missing or failing definition leaves just that
   * entry null or at its fallback.
   */
  TrainingEnvironment(
    capabilities = runCatching { koin.get<PlatformCapabilities>() }.getOrNull()
      ?: PlatformCapabilities.wasm,
    controller = runCatching { koin.get<TrainingController>() }.getOrNull(),
    targetsStore = runCatching { koin.get<TrainingTargetsStore>() }.getOrNull(),
    remoteClients = runCatching { koin.get<RemoteTrainingClients>() }.getOrNull(),
    localRegistry = runCatching { koin.get<LocalModelRegistry>() }.getOrNull() ?: NoopLocalModelRegistry,
    files = runCatching { koin.get<FileSystem>() }.getOrNull(),
    credentials = runCatching { koin.get<CredentialStorage>() }.getOrNull(),
    hubLookup = hubLookup,
  )
}
