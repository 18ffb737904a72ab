/*
 * Declares one string constant, private to this file and so invisible to MemoryBudget itself.
 */
package com.seldaro.ai.training.inference

private const val TAG = "MemoryBudget"
