package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fingerprints of the environment a probe's verdict is conditioned on.
 */
@Serializable
data class ProbeKey(
    @SerialName("lock_sha256")
    val lockSha256: String,
    @SerialName("trainer_tree_sha256")
    val trainerTreeSha256: String?,
    val driver: String? = null,
    @SerialName("os_version")
    val osVersion: String? = null,
) {
    /**
     * Describes, in readable terms, which parts of the environment differ
     * between this key and [other]. The list is empty when they match.
     */
    fun differences(other: ProbeKey): List<String> =
        buildList {
            // Entries follow field order, so the same pair of keys always yields the same list.
            if (lockSha256 != other.lockSha256) add("the lock file")
            if (trainerTreeSha256 != other.trainerTreeSha256) add("the trainer bundle")
            // Null on both sides counts as a match, but null against any value is reported as a
            // difference.
            if (driver != other.driver) add("the GPU driver")
            if (osVersion != other.osVersion) add("the OS version")
        }
}
