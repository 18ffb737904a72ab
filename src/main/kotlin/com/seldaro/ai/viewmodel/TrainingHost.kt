package com.seldaro.ai.viewmodel

/**
 * Where a training job runs. [key] is the host's string form; [fromKey] parses it back.
 */
sealed interface TrainingHost {
    val key: String

    data object Local : TrainingHost { override val key = "local" }

    data class Remote(val target: String) : TrainingHost { override val key = "target:$target" }

    companion object {
        fun fromKey(key: String?): TrainingHost? = when {
            key == null -> null
            key == Local.key -> Local
            // Example: "target:gpu1" parses to Remote("gpu1"). A bare "target:" or any unknown key
            // gives null, never Local.
            key.startsWith("target:") -> key.removePrefix("target:").takeIf { it.isNotEmpty() }?.let(::Remote)
            else -> null
        }
    }
}
