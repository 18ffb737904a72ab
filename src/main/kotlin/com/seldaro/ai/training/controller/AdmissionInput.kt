package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ArchHints
import com.seldaro.ai.training.JobKind
import kotlinx.serialization.json.JsonObject

/** Everything the admission decision needs. */
data class AdmissionInput(
    val jobId: String,
    val kind: JobKind,
    val spec: JsonObject? = null,
    val requestedBackend: String = "auto",
    val requireAccelerator: Boolean = true,
    val objective: String = "sft",
    val adapter: String = "lora",
    val paramCount: Long? = null,
    val archHints: ArchHints = ArchHints(),
    val profileHint: String? = null,
)
