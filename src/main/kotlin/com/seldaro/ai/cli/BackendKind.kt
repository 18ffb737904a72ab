package com.seldaro.ai.cli

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where a command body ran. */
@Serializable
enum class BackendKind {
    /** An in-process execution. */
    @SerialName("embedded")
    EMBEDDED,

    /** Execution in a running app reached from this process. */
    @SerialName("remote")
    REMOTE,
}
