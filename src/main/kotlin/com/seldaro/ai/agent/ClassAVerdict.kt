/*
 * Records a divergence, the side meant to win it and why; collapseNow defaults to false.
 */
package com.seldaro.ai.agent

data class ClassAVerdict(
    val divergence: String,
    val intendedWinner: ClassASide,
    val reason: String,
    val collapseNow: Boolean = false,
)
