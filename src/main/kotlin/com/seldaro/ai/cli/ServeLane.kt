package com.seldaro.ai.cli

/**
 * A named serve lane: its start and stop operations and the callbacks that report its status.
 */
class ServeLane(
    val name: String,
    val start: suspend () -> ServeStart,
    val stop: () -> Unit,
    val markStarting: () -> Unit,
    val markRunning: () -> Unit,
    val markFailed: (String) -> Unit,
)
