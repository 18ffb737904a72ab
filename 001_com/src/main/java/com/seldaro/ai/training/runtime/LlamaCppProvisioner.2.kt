package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.runtime.LlamaToolchain
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.probe.HostHints
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

class LlamaCppProvisioner(
    private val layout: () -> TrainingLayout,
) : LlamaToolchain {

    /**
     * Provisions the llama.cpp source tree while holding the cross-process
     * provisioning lock. Failures are emitted as a failed progress event rather
     * than thrown; cancellation is rethrown.
     */
    fun ensureSource(): Flow<ProvisionProgress> = channelFlow {
        val layout = layout()
        try {
            val lock = provisionLock(layout)
            lock.withLock(holder = holderJson("llama-source")) {
                ensureSourceWork(this) { send(it) }
            }
        } catch (f: ProvisionFailure) {
            send(f.toProgress())
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so this catch must stay ahead of the
            // generic one below or cancellation would be reported as a fetch failure.
            throw e   // never swallow cooperative cancellation
        } catch (e: Exception) {
            // IOExceptions are still reported as failed progress but are not logged as unexpected.
            if (e !is IOException) {
                Logger.e("LlamaCppProvisioner", "llama.cpp source provisioning failed unexpectedly", e)
            }
            send(ProvisionFailure(
                "llama_fetch_failed", "llama.cpp source: ${e.message ?: e}",
                ProvisionStep.CONVERT
            ).toProgress())
        }
    }.flowOn(Dispatchers.IO)

    override fun libraryEnv(): Map<String, String> {
        // Before anything is provisioned there are no paths, so callers get an empty environment
        // rather than an error.
        val p = paths() ?: return emptyMap()
        return libraryEnvFor(File(p.binDir), File(p.libDir))
    }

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
        // Uses a built-in driver floor when the pins carry no hf-cu130 profile or driverMin.
        val cudaMinimum = pins.profile("hf-cu130")?.driverMin
            ?.let { if (platform.os == "windows") it.windows else it.linux }
            ?: "580.65.06"
        val firstGpu = hints.nvidia.firstOrNull()
        // Only the first NVIDIA GPU is checked, and an unknown driver version counts as not
        // CUDA-ready.
        val nvidiaCudaReady = firstGpu?.driver?.let { ProfileResolver.compareVersions(it, cudaMinimum) >= 0 } == true
        val preference = when (platform.os) {
            "linux" -> when {
                nvidiaCudaReady -> listOf("$family-cuda13")
                firstGpu != null || !hints.rocmAgents.isNullOrEmpty() -> listOf("$family-vulkan", "$family-cpu")
                else -> listOf("$family-cpu")
            }
            "macos" -> if (platform.arch == "arm64") listOf("$family-metal")
            else listOf("$family-cpu")
            "windows" -> if (nvidiaCudaReady) listOf("$family-cuda13") else listOf("$family-cpu")
            else -> emptyList()
        }
        // An OS with no candidates, or none pinned, ends here.
        val variant = preference.firstOrNull { pins.llamaVariant(it) != null }
            ?: return VariantChoice.None("no pinned llama.cpp asset for $family")
        // Explain any step down from the preferred build.
        val note = when {
            // The stale-driver note wins over the missing-pin note when both apply.
            firstGpu != null && !nvidiaCudaReady && platform.os != "macos" ->
                "NVIDIA driver ${firstGpu.driver ?: "unknown"} is older than $cudaMinimum (CUDA 13); using the $variant build"

            variant != preference.first() ->
                "no ${preference.first()} build is pinned; using $variant"

            else -> null
        }
        // Cannot fail, since the variant was just found in the pins.
        return VariantChoice.Chosen(variant, checkNotNull(pins.llamaVariant(variant)), note)
    }
}
