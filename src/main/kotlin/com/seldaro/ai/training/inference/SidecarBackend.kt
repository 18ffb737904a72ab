package com.seldaro.ai.training.inference

import com.seldaro.ai.runtime.LlamaToolchainStatus

/**
 * Which GPU backend a sidecar build will actually use, and therefore how much of the model will really
 * land on the device.
 *
 * Anything it cannot name is surfaced as unverified rather than guessed at: a guessed offload figure is
 * exactly the dishonest number this object exists to prevent.
 */
object SidecarBackend {
  const val CUDA: String = "cuda"
  const val METAL: String = "metal"
  const val ROCM: String = "rocm"
  const val VULKAN: String = "vulkan"

  /** Installed, but the build names no GPU backend this code recognises. */
  const val CPU: String = "cpu"

  /** GPU layers were requested, but the offload could not be confirmed. */
  const val UNVERIFIED: String = "unverified"

  /**
   * `device` first: a build whose variant string is unparseable but which the gate verifies carries its
   * real backend in [device]. Reading only [variant] would call such a build CPU and forfeit every
   * offloaded layer it actually has.
   */
  fun of(variant: String?, device: String?): String {
    // A null device becomes empty, matches no prefix, and falls through to the variant.
    val d = device.orEmpty().trim().lowercase()
    return when {
      // Matched on the device-name prefix, never by substring.
      d.startsWith("cuda") -> CUDA
      // Both the "mtl" and "metal" device prefixes count as Metal.
      d.startsWith("mtl") || d.startsWith("metal") -> METAL
      d.startsWith("rocm") || d.startsWith("hip") -> ROCM
      d.startsWith("vulkan") -> VULKAN
      else -> {
        // No recognised device: fall back to the build variant's name. A name it cannot place is [CPU].
        val v = variant.orEmpty().lowercase()
        // Substring checks run in order, so a variant naming both cuda and vulkan resolves to
        // CUDA.
        when {
          "cuda" in v -> CUDA
          "metal" in v -> METAL
          "rocm" in v || "hip" in v -> ROCM
          "vulkan" in v -> VULKAN
          else -> CPU
        }
      }
    }
  }

  /** The backend of a ready toolchain; else null. */
  fun of(status: LlamaToolchainStatus): String? = when (status) {
    is LlamaToolchainStatus.Ready -> of(status.variant, status.device)
    else -> null
  }

  /**
   * Whether the toolchain is ready, verified and names a device whose backend is a discrete GPU
   * ([CUDA], [ROCM] or [VULKAN]). An unverified GPU is absent, not second-best.
   */
  fun isVerifiedDiscreteGpu(status: LlamaToolchainStatus): Boolean {
    // A blank device fails even when verified, so a backend inferred only from the variant never
    // qualifies.
    if (status !is LlamaToolchainStatus.Ready || !status.verified || status.device.isNullOrBlank()) return false
    // Metal is excluded as not discrete; of() never yields UNVERIFIED.
    return when (SidecarBackend.of(status)) {
      CPU -> false
      CUDA, ROCM, VULKAN -> true
      else -> false
    }
  }

  /**
   * The backend that actually carried layers, [UNVERIFIED] when GPU layers were requested but the
   * offload is unknown, or [CPU] when none were offloaded.
   *
   * Named after what was offloaded, not after detection: a CUDA build whose layers never made it onto the
   * GPU is honestly saying [CPU]. A split load is reported under the backend that carried layers.
   */
  fun reported(buildBackend: String, gpuLayers: Int, offloaded: Pair<Int, Int>?): String = when {
    // Checked first: a CPU build or zero requested layers reports CPU even when the offload is
    // unknown.
    buildBackend == CPU || gpuLayers == 0 -> CPU
    offloaded == null -> UNVERIFIED
    // Only the first count decides; any positive value reports the build backend, so a partial
    // offload still counts.
    offloaded.first > 0 -> buildBackend
    else -> CPU
  }
}
