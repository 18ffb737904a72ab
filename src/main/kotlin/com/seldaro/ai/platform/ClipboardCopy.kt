/*
 * Gives composables a plain callback that copies text to the clipboard.
 */
package com.seldaro.ai.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString

/** Returns a function that puts its text on the system clipboard. */
@Composable
fun rememberClipboardCopy(): (String) -> Unit {
    val clipboard = LocalClipboardManager.current
    // The callback is remembered per clipboard manager, so recomposition returns the same function
    // until the manager changes.
    return remember(clipboard) { { text: String -> clipboard.setText(AnnotatedString(text)) } }
}
