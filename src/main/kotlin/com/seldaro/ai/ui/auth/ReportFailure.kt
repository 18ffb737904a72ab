package com.seldaro.ai.ui.auth

import androidx.compose.runtime.MutableState

/** Adapts [fail] into a `(String) -> Unit` callback bound to the given error state. */
internal fun reportFailure(
    onError: (String) -> Unit,
    errorMessage: MutableState<String>,
): (String) -> Unit = { message -> fail(onError, errorMessage, message) }
