package com.seldaro.ai.ai.routing

/**
 * Coarse task-class buckets used by [AutoRouter] and [RegistryModelChooser].
 *
 * Distinct from [com.seldaro.ai.ai.ModelTask], which is the *on-device* model
 * interface task (e.g. CHAT). [TaskClass] is what the user *intended* —
 * REASONING / CODING / RESEARCH / TRIVIAL / GENERAL — and is what the router
 * keys off of when picking a cloud model.
 */
enum class TaskClass {
    /**
     * The lowercased entry name appears in cloud rationales, so renaming an entry changes that
     * text.
     */
    REASONING,
    CODING,
    RESEARCH,
    TRIVIAL,
    GENERAL,
}
