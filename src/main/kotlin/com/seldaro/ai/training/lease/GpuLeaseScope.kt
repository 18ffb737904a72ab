package com.seldaro.ai.training.lease

/** Scope of a GPU lease. */
enum class GpuLeaseScope(val wire: String) {
    /** Cross-user host-wide lock; every training user on the host shares it. */
    HOST("host"),

    /** Node-local per-user lock; does not coordinate with other users. */
    USER("user")
}
