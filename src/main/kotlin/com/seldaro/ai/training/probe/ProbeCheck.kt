/*
 * Holds one check's pass flag plus nullable seconds, error class and message.
 */
package com.seldaro.ai.training.probe

data class ProbeCheck(
    val passed: Boolean,
    val seconds: Double?,
    val errorClass: String?,
    val message: String?,
)
