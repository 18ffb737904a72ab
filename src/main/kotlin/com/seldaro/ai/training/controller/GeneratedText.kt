package com.seldaro.ai.training.controller

/** A generated completion. */
data class GeneratedText(val text: String, val tokens: Long?)
