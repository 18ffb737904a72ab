/*
 * Models the engine's lifecycle as a closed set of states, each rendering its own display label.
 */
package com.seldaro.ai.engine

sealed class EngineStatus {
    data object Stopped : EngineStatus()
    data object Starting : EngineStatus()
    data object Running : EngineStatus()
    data class Error(val message: String) : EngineStatus()
    data class Failed(val message: String) : EngineStatus()

    /**
     * Error and Failed labels add their message after a colon, so Error("x") gives "Error: x".
     */
    fun getDisplayName(): String = when (this) {
        is Stopped -> "Stopped"
        is Starting -> "Starting"
        is Running -> "Running"
        is Error -> "Error: $message"
        is Failed -> "Failed: $message"
    }
}
