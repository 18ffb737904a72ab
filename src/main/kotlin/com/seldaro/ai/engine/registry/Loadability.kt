package com.seldaro.ai.engine.registry

/** Whether a model can be loaded: exactly one value per model. */
sealed interface Loadability {
    /**
     * No override of code, so Available is the only variant whose code stays null; callers can
     * read a null code as loadable.
     */
    data class Available(val record: LocalModelRecord, val weightPath: String) : Loadability {
        /** Sidecar-only: the slot carries no in-process backend driver; the
         *  sidecar's server process loads the model path itself (models outside
         *  managed storage, and every split set). */
        val sidecarOnly: Boolean
            get() = record.location != ModelLocation.MANAGED ||
                record.format == ModelFormat.GGUF_SPLIT
    }
    data class Missing(val record: LocalModelRecord, val missingPath: String) : Loadability {
        override val code: String get() = "file_missing"
    }
    data class Changed(val record: LocalModelRecord, val detail: String) : Loadability {
        override val code: String get() = "file_changed"
    }
    data class Hashing(val record: LocalModelRecord) : Loadability {
        override val code: String get() = "model_hashing"
    }
    data class Unknown(val id: String) : Loadability {
        override val code: String get() = "model_not_found"
    }
    data class NotLoadable(
        val record: LocalModelRecord,
        override val code: String,
        val message: String,
        val hint: String? = null,
    ) : Loadability

    /**
     * Default for variants that don't override it. Every variant except Available supplies a
     * non-null code.
     */
    val code: String? get() = null
}
