package com.seldaro.ai.engine.registry

/** How a source model enters the store. */
enum class ImportMode {
    /** Copy the source into app-managed storage. */
    COPY,

    /** Register the source file in place, without copying. */
    REFERENCE,
}
