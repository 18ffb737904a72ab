/*
 * Maps a training backend's availability and verified flag, and the report's runtime state, to
 * status-row text with an AiStatus tone. Availability is checked first, so an unavailable backend
 * is neutral whatever verified holds. Verified is three-way: only a null value reads "not probed".
 */
package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.training.BackendInfo
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.ui.components.AiStatus

object BackendStatusText {
    fun status(b: BackendInfo): AiStatus = when {
        !b.available -> AiStatus.Neutral
        b.verified == true -> AiStatus.Success
        else -> AiStatus.Warning
    }

    fun label(b: BackendInfo): String = when {
        !b.available -> "unavailable"
        b.verified == true -> "verified"
        b.verified == false -> "unverified"
        else -> "not probed"
    }

    /**
     * A reason supplied by the host always wins. Otherwise a verified backend gets no reason text.
     */
    fun reason(b: BackendInfo): String? = b.reason
        ?: when {
            !b.available -> "no reason reported by the host"
            b.verified == true -> null
            else -> "its micro-train has not passed on this host yet — run Set up training"
        }

    /** Runtime provisioning state, phrased for the status row. */
    fun runtime(report: CapabilityReport): Pair<String, AiStatus> {
        val r = report.runtime
        // A profile of X renders "runtime ready · X". A null profile adds nothing.
        val profile = r.profile?.let { " · $it" } ?: ""
        // Any state outside the four listed falls back to "not set up", and the profile is
        // dropped.
        return when (r.state) {
            "ready" -> "runtime ready$profile" to AiStatus.Success
            "failed" -> "runtime setup failed$profile" to AiStatus.Danger
            "stale" -> "runtime needs re-verification$profile" to AiStatus.Warning
            "provisioning" -> "runtime setting up$profile" to AiStatus.Info
            else -> "runtime not set up" to AiStatus.Warning
        }
    }
}
