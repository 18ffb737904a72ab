package com.seldaro.ai.ui.auth

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** Requests initial focus, ignoring any failure (e.g. the requester is not attached yet). */
internal fun CoroutineScope.requestFocusOnStart(focusRequester: FocusRequester) {
    // runCatching swallows any exception, so a focus failure never reaches the caller.
    kotlin.runCatching { focusRequester.requestFocus() }
}
