package com.seldaro.ai.training.runtime

import com.seldaro.ai.training.probe.HostHints
import com.seldaro.ai.training.probe.NvidiaGpu

/**
 * The host-profile probe matrix: picks the training profile for a host.
 *
 * This resolver answers *which* profile and tier; the driver minimums come from
 * [RuntimePins].
 *
 * `auto` never silently degrades: the resolved profile, its tier and every downgrade step
 * are returned as data. The CPU fallback is only offered with a loud note.
 */
object ProfileResolver {

    /** The requested profile that lets the resolver pick one for the host. */
    const val AUTO = "auto"
    const val CONVERT = "convert"

    /** profile -> trainer backend key. */
    val BACKEND_OF: Map<String, String> = linkedMapOf(
        "mlx" to "mlx",
        "hf-cu130" to "hf-cuda",
        "hf-cu126" to "hf-cuda",
        "hf-rocm72" to "hf-rocm",
        "hf-cpu" to "hf-cpu",
    )

    /** Every backend profile name valid on the wire (everything but `convert`). */
    val TRAINING_PROFILES: List<String> = BACKEND_OF.keys.toList()

    // --- The unsupported matrix (explicit error, never silence) ---

    private const val MIN_MACOS_MAJOR = 14

    /** Why a whole platform cannot train, or null when it can. */
    fun unsupportedReason(hints: HostHints): String? {
        val p = hints.platform
        return when {
            // The arch check comes before the version check, so an Intel Mac gets the wheel
            // message whatever its version.
            p.os == "macos" && p.arch != "arm64" ->
                "Intel Macs have no current torch/MLX training wheels; chat with imported models still works"
            // An unknown macOS major version counts as 0, so it is refused rather than assumed new
            // enough.
            p.os == "macos" && (hints.macosMajor ?: 0) < MIN_MACOS_MAJOR ->
                "MLX requires macOS $MIN_MACOS_MAJOR+ on Apple Silicon (found macOS ${hints.osVersion ?: "unknown"})"
            p.os == "windows" && p.arch == "arm64" ->
                "Windows on Arm has no CUDA or MLX training wheels in v1; chat with imported models still works"
            p.os == "linux" && hints.jetson ->
                "Jetson / L4T is not supported for training in v1"
            p.os !in setOf("macos", "linux", "windows") ->
                "training is not supported on ${p.os}"
            else -> null
        }
    }

    // --- Resolution ---

    fun resolve(requested: String?, hints: HostHints, pins: RuntimePins): ProfileResolution {
        // This check runs before the request is read, so an explicit profile is refused on an
        // unsupported platform just as `auto` is.
        unsupportedReason(hints)?.let { return ProfileResolution.Refused("unsupported_host", it) }
        // A null, empty or all-whitespace request counts as `auto`.
        val want = requested?.trim()?.takeIf { it.isNotEmpty() } ?: AUTO
        return if (want == AUTO) auto(hints, pins) else explicit(want, hints, pins)
    }

    private fun auto(hints: HostHints, pins: RuntimePins): ProfileResolution {
        val key = hints.platform.key
        // macOS always goes through the explicit `mlx` checks, with no CUDA or CPU fallback.
        if (hints.platform.os == "macos") return explicit("mlx", hints, pins)

        // Only the first listed NVIDIA GPU is considered.
        val gpu = hints.nvidia.firstOrNull()
        if (gpu != null) {
            // Tier 1 first; Tier 2 is the explicitly-labeled downgrade.
            val primary = gate("hf-cu130", gpu, hints, pins)
            // [gate] checks driver and compute capability, not platform pins, so both conditions
            // are needed.
            if (primary == null && pins.supports("hf-cu130", key)) {
                return resolved("hf-cu130", pins)
            }
            // When the gate passes but the platform is not pinned, the pin is the reason reported.
            val primaryWhy = primary ?: "not pinned for $key"
            // This is null only when hf-cu126 is pinned for this platform and its gate passes;
            // otherwise it holds a reason.
            val fallback = if (pins.supports("hf-cu126", key)) {
                gate("hf-cu126", gpu, hints, pins)
            } else "not pinned for $key"
            if (fallback == null) {
                return resolved(
                    "hf-cu126", pins,
                    notes = listOf(
                        "hf-cu130 is not usable ($primaryWhy); using the Tier-2 hf-cu126 " +
                            "profile (torch 2.14 is the last release with CUDA 12.6 wheels)",
                    ),
                )
            }
            // A present but unusable NVIDIA GPU ends here; ROCm and CPU are never tried in its
            // place.
            return ProfileResolution.Refused(
                "accelerator_unavailable",
                "the NVIDIA GPU '${gpu.name}' cannot run the CUDA training wheels: " +
                    "hf-cu130: $primaryWhy; hf-cu126: $fallback",
            )
        }

        // No usable accelerator. Probes that TALKED but failed (driver present, nvidia-smi
        // erroring) are an error to report, not a host to train on a slow backend.
        hints.nvidiaError?.let { error ->
            return ProfileResolution.Refused(
                "accelerator_unavailable",
                "an NVIDIA driver is installed but not answering ($error); fix the driver, " +
                    "or provision the CPU profile explicitly with --profile hf-cpu",
            )
        }

        // ROCm needs both a listed gfx agent and a pin for this platform. The `!!` below relies on
        // the non-empty check here.
        val hasRocm = !hints.rocmAgents.isNullOrEmpty() && pins.supports("hf-rocm72", key)
        if (hasRocm) {
            return resolved(
                "hf-rocm72", pins,
                notes = listOf("ROCm is a Tier-2 profile (${hints.rocmAgents!!.joinToString()})"),
            )
        }

        if (pins.supports("hf-cpu", key)) {
            return resolved(
                "hf-cpu", pins,
                notes = listOf(
                    "no supported accelerator was found; the CPU profile trains only small " +
                        "bases (<= 0.6B), slowly, and every spec must set " +
                        "runtime.require_accelerator: false",
                ),
            )
        }
        return ProfileResolution.Refused(
            "unsupported_host",
            "no training profile is pinned for $key",
        )
    }

    /**
     * An explicitly requested profile is honored or refused - no silent substitution (that
     * is what `auto` is for).
     */
    private fun explicit(
        profile: String,
        hints: HostHints,
        pins: RuntimePins,
    ): ProfileResolution {
        val key = hints.platform.key
        // Unknown names are refused before any pin lookup, and `convert` is not in this list.
        if (profile !in TRAINING_PROFILES) {
            return ProfileResolution.Refused(
                "unsupported_host",
                "unknown training profile '$profile' (one of: auto, ${TRAINING_PROFILES.joinToString()})",
            )
        }
        val pinned = pins.profile(profile)
        // A profile that is pinned but lists no platforms shows "no platform", the same as an
        // unpinned one.
        if (pinned == null || key !in pinned.platforms) {
            return ProfileResolution.Refused(
                "unsupported_host",
                "profile $profile is not available on $key (it is pinned for: " +
                    "${pinned?.platforms?.joinToString()?.ifEmpty { "no platform" } ?: "no platform"})",
            )
        }

        // hf-cpu has no branch here and needs no accelerator check.
        when (profile) {
            "hf-cu130", "hf-cu126" -> {
                val gpu = hints.nvidia.firstOrNull() ?: return ProfileResolution.Refused(
                    "accelerator_unavailable",
                    "profile $profile needs an NVIDIA GPU; " +
                        (hints.nvidiaError ?: "nvidia-smi found no GPU on this host"),
                )
                gate(profile, gpu, hints, pins)?.let { why ->
                    return ProfileResolution.Refused(
                        "accelerator_unavailable", "profile $profile: $why",
                    )
                }
            }
            "hf-rocm72" -> if (hints.rocmAgents.isNullOrEmpty()) {
                return ProfileResolution.Refused(
                    "accelerator_unavailable",
                    "profile hf-rocm72 needs a ROCm GPU; rocminfo under /opt/rocm listed no gfx agent",
                )
            }
            "mlx" -> if (hints.appleSilicon == false) {
                return ProfileResolution.Refused(
                    "unsupported_host",
                    "MLX needs Apple Silicon (sysctl hw.optional.arm64 is not 1)",
                )
            }
        }
        return resolved(profile, pins)
    }

    /**
     * Does this NVIDIA GPU meet [profile]'s pinned driver and compute-capability minimums?
     * Returns the refusal reason, or null when the profile is usable.
     */
    fun gate(profile: String, gpu: NvidiaGpu, hints: HostHints, pins: RuntimePins): String? {
        val pinned = pins.profile(profile) ?: return "profile $profile is not pinned"
        // Every non-Windows OS uses the Linux driver minimum.
        val minDriver = if (hints.platform.os == "windows") {
            pinned.driverMin?.windows
        } else {
            pinned.driverMin?.linux
        }
        if (minDriver != null) {
            // An unknown driver version refuses only when a minimum is pinned.
            val ours = gpu.driver
                ?: return "the NVIDIA driver version is unknown (need >= $minDriver)"
            if (compareVersions(ours, minDriver) < 0) {
                return "driver $ours is older than the required $minDriver"
            }
        }
        val minCc = pinned.ccMin
        val cc = gpu.computeCapability
        // An unknown compute capability passes the gate.
        if (minCc != null && cc != null && compareVersions(cc, minCc) < 0) {
            return "compute capability $cc is below the required $minCc"
        }
        return null
    }

    /**
     * Numeric segment comparison (`570.86 < 570.124`, unlike a lexicographic compare);
     * non-numeric or missing segments count as 0.
     */
    fun compareVersions(a: String, b: String): Int {
        // Example: "570.86" vs "570.124" gives [570, 86] vs [570, 124], so the result is negative.
        // "12.0" equals "12", and "1.2-rc" reads as [1, 2, 0].
        val aa = a.split('.', '-', '+').map { it.toLongOrNull() ?: 0L }
        val bb = b.split('.', '-', '+').map { it.toLongOrNull() ?: 0L }
        for (i in 0 until maxOf(aa.size, bb.size)) {
            val x = aa.getOrElse(i) { 0L }
            val y = bb.getOrElse(i) { 0L }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    /** The per-(profile, platform) lock artifact file name - one lock per profile per platform. */
    fun lockFileName(profile: String, platformKey: String): String = "$profile.$platformKey.txt"

    /** The trainer backend key for [profile], or null for an unknown profile. */
    fun backendOf(profile: String): String? = BACKEND_OF[profile]

    /**
     * `getValue` throws for a name missing from [BACKEND_OF]. Tier defaults to 1 when the profile
     * is not pinned.
     */
    private fun resolved(
        profile: String,
        pins: RuntimePins,
        notes: List<String> = emptyList(),
    ): ProfileResolution.Resolved = ProfileResolution.Resolved(
        profile = profile,
        backend = BACKEND_OF.getValue(profile),
        tier = pins.profile(profile)?.tier ?: 1,
        notes = notes,
    )
}
