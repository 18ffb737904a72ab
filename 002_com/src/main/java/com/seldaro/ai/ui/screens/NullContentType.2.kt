package com.seldaro.ai.ui.screens

// Content type for list items that declare none: every item maps to null.
private object NoContentType : Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
