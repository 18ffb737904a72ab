/*
 * Holds the outcome of a recovery pass as named lists and maps, each defaulting to empty.
 */
package com.seldaro.ai.training.controller

data class RecoveryReport(
    val reaped: List<String> = emptyList(),
    val ingested: Map<String, Int> = emptyMap(),
    val interrupted: List<String> = emptyList(),
    val refinalized: List<String> = emptyList(),
    val autoResumed: List<String> = emptyList(),
    val parked: Map<String, String> = emptyMap(),
)
