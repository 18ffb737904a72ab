package com.seldaro.ai.training.inference

/**
 * Reads host memory. A null read means the value is unknown.
 */
interface HostMemoryProbe {
    /**
     * Suspends. A null result means the whole reading is unknown, not zero memory.
     */
    suspend fun read(): HostMemory
}
