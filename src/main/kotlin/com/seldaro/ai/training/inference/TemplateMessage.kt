package com.seldaro.ai.training.inference

/** One message: a role and its content. */
data class TemplateMessage(val role: String, val content: String)
