package com.seldaro.ai.viewmodel

/** Why a step can't open yet (null = open). */
data class StepGate(val reason: String?) { val open get() = reason == null }
