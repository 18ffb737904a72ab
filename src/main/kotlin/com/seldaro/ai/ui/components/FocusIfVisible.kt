/*
 * Requests focus through the given requester only when visible is true.
 */
package com.seldaro.ai.ui.components

import androidx.compose.ui.focus.FocusRequester

fun focusIfVisible(
    visible: Boolean,
    focusRequester: FocusRequester,
) {
    if (visible) {
        focusRequester.requestFocus()
    }
}
