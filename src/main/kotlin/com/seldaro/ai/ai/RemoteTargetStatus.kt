package com.seldaro.ai.ai

/** One remote target plus why it is or isn't usable right now. */
data class RemoteTargetStatus(
    val target: String,
    val endpoint: String,
    val modelIds: List<String>,
    val code: String? = null,     // null = reachable; else an error code
    val reason: String? = null,
    val hint: String? = null,
) { val reachable: Boolean get() = code == null }
