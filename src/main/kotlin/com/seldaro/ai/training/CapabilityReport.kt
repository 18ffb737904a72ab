package com.seldaro.ai.training

import com.seldaro.ai.engine.inference.InferenceCapability
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Schema v1 of the host capability report.
 *
 * Fail-closed rules applied on top of this data:
 *  - a backend only counts as usable when `available == true` and
 *    `verified == true` on THIS host;
 *  - CPU-only training is blocked unless `runtime.require_accelerator` is
 *    `false`.
 */
@Serializable
data class CapabilityReport(
    val v: Int = 1,
    val host: HostInfo = HostInfo(),
    val memory: MemoryInfo = MemoryInfo(),
    val disk: DiskInfo = DiskInfo(),
    @SerialName("gpu_lease") val gpuLease: GpuLeaseInfo = GpuLeaseInfo(),
    val runtime: RuntimeInfo = RuntimeInfo(),
    val accelerators: List<AcceleratorInfo> = emptyList(),
    val backends: List<BackendInfo> = emptyList(),
    val methods: MethodMatrix = MethodMatrix(),
    val llama: LlamaInfo? = null,
    val inference: InferenceCapability? = null,
    val limits: LimitsInfo = LimitsInfo(),
    val warnings: List<CapabilityWarning> = emptyList(),
) {
    /** Backend entry by id, if the report mentions it at all. */
    fun backend(id: String): BackendInfo? = backends.firstOrNull { it.id == id }

    /**
     * Resolves the requested backend (or `auto`, following [AUTO_ORDER]) to a
     * backend id usable on this host, or null when none is.
     */
    fun resolveBackend(
        requested: String,
        requireAccelerator: Boolean = true,
    ): String? {
        // A backend counts only when it is listed, available, and verified is exactly true. A null
        // verified fails closed.
        fun usable(id: String) = backend(id)?.let { it.available && it.verified == true } == true
        if (requested != "auto") {
            // An explicit hf-cpu is refused while an accelerator is required, even when it is
            // usable.
            return if (usable(requested) && !(requested == "hf-cpu" && requireAccelerator)) {
                requested
            } else {
                null
            }
        }
        // Auto never picks hf-cpu from AUTO_ORDER. It is a last resort, used only when no
        // accelerator is required. For example, with mlx unverified and hf-cuda verified, auto
        // yields "hf-cuda".
        return AUTO_ORDER.firstOrNull(::usable)
            ?: if (!requireAccelerator && usable("hf-cpu")) "hf-cpu" else null
    }

    /** Exact user-facing reason a backend/require setting is not usable on THIS host. */
    fun backendUnavailableReason(
        requireAccelerator: Boolean = true,
        requested: String = "auto",
    ): String {
        if (requested != "auto") {
            val backend = backend(requested)
            return when {
                backend == null -> "backend $requested is not known on this host"
                // This is checked after the unknown-id case but before availability, so the
                // setting hint is shown even when hf-cpu is also unavailable.
                requested == "hf-cpu" && requireAccelerator ->
                    "hf-cpu needs runtime.require_accelerator: false"
                !backend.available -> "backend $requested is unavailable: ${backend.reason ?: "no reason reported"}"
                else -> "backend $requested is not verified on this host" +
                    (backend.reason?.let { ": $it" } ?: "")
            }
        }
        // Lists only the backends auto would consider, with the reported reason shown in
        // preference to the verified label. When none are listed, the dash suffix is dropped.
        val detail =
            backends
                .filter { it.id in AUTO_ORDER || (!requireAccelerator && it.id == "hf-cpu") }
                .joinToString("; ") { b -> "${b.id}: ${b.reason ?: verifiedLabel(b)}" }
        val cpuHint = if (requireAccelerator) {
            " (CPU training needs runtime.require_accelerator: false)"
        } else {
            ""
        }
        return "no verified training backend on this host" + cpuHint +
            if (detail.isNotEmpty()) " — $detail" else ""
    }

    private fun verifiedLabel(b: BackendInfo): String =
        if (b.verified == true) "verified" else "not verified"

    /** Full capability gate for a planned run: backend routing + method support. */
    fun checkMethod(
        requestedBackend: String,
        objective: String,
        adapter: String,
        requireAccelerator: Boolean = true,
    ): MethodCheck {
        // A backend that does not resolve fails here, so the method matrix is only consulted for a
        // usable backend id.
        val resolved = resolveBackend(requestedBackend, requireAccelerator)
            ?: return MethodCheck(false, backendUnavailableReason(requireAccelerator, requestedBackend))
        return methods.check(resolved, objective, adapter)
    }

    companion object {
        const val VERIFIED_ON_HARDWARE = "verified-on-hardware"
        const val UNVERIFIED_ON_HARDWARE = "unverified-on-hardware"

        const val GUARD_WATCHDOG = "watchdog"
        const val GUARD_CGROUP_VERIFIED = "cgroup-verified"

        /** `auto` preference order for training backends. */
        val AUTO_ORDER = listOf("mlx", "hf-cuda", "hf-rocm")

        /**
         * Free-disk reserve: the larger of 8 GiB or 6% of [totalBytes];
         * 8 GiB when the capacity is unknown.
         */
        fun defaultReserveBytes(totalBytes: Long?): Long =
            if (totalBytes == null) 8_589_934_592L else maxOf(8_589_934_592L, totalBytes * 6 / 100)
    }
}
