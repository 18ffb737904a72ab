/*
 * Outcome of a test: success, or failure carrying a reason string.
 */
package com.seldaro.ai.viewmodel

sealed class TestResult {
    data object Success : TestResult()
    data class Failure(val reason: String) : TestResult()
}
