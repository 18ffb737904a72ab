package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.viewmodel.TrainingHost

/**
 * Pure resolution of what the Training screen should render, surfaced as a sealed state so the
 * Compose layer just switches on it.
 */
sealed interface TrainingAvailability {
    /** Zero hosts exist. [offerAddTarget] is true everywhere except wasm. */
    data class DesktopOnly(val offerAddTarget: Boolean) : TrainingAvailability

    /** One or more hosts are available. */
    data class Available(val hosts: List<TrainingHost>) : TrainingAvailability

    companion object {
        const val WASM_PLATFORM_ID = "wasmjs"
        const val DESKTOP_PLATFORM_ID = "desktop"

        /** Wasm never gets hosts; elsewhere the local host (if any) comes first, then one remote per target. */
        fun of(platform: PlatformCapabilities, targets: List<TrainingTarget>): TrainingAvailability {
            // Checked before building hosts, so wasm ignores any configured targets.
            if (platform.platformId == WASM_PLATFORM_ID) {
                return DesktopOnly(offerAddTarget = false)
            }
            val hosts = buildList {
                // Desktop counts as a local host even when canTrainLocally is false, so desktop
                // always gets at least Local.
                if (hasLocalHost(platform)) add(TrainingHost.Local)
                // One Remote per target in list order; targets sharing a name produce duplicate
                // hosts.
                targets.forEach { add(TrainingHost.Remote(it.name)) }
            }
            // Empty only off desktop, without local training and with no targets.
            return if (hosts.isEmpty()) DesktopOnly(offerAddTarget = true) else Available(hosts)
        }

        /** A local host exists when the platform trains locally or is desktop. */
        fun hasLocalHost(platform: PlatformCapabilities): Boolean =
            platform.canTrainLocally || platform.platformId == DESKTOP_PLATFORM_ID

        /** Wasm cannot train at all; every other platform needs local training or ≥1 remote target. */
        fun paletteEnabled(
            platform: PlatformCapabilities,
            targets: List<TrainingTarget>,
        ): Boolean = (platform.platformId != WASM_PLATFORM_ID) &&
            (platform.canTrainLocally || targets.isNotEmpty())
    }
}
