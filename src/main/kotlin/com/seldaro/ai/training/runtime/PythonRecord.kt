/*
 * Serializable record of a Python install's version, path and install time, stored under the key
 * installed_at.
 */
package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PythonRecord(
    val version: String,
    val path: String,
    @SerialName("installed_at") val installedAt: String,
)
