package com.seldaro.ai.engine

/** Finds the processes that hold the engine's endpoints; `null` when no source could tell. */
interface EndpointOwnerLookup {
    /** Pids listening on TCP [port]. */
    fun tcpListeners(port: Int): Set<Long>?

    /** Pids holding the unix socket at [path]. */
    fun unixSocketHolders(path: String): Set<Long>?
}
