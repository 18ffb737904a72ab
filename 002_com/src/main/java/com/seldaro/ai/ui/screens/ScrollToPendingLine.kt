package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.seldaro.ai.viewmodel.EditorViewModel

/**
 * Consumes the [pendingScrollLine] exposed by the view-model and forwards it
 * into the local [scrollToLine] state.
 */
internal fun scrollToPendingLine(
    vm: EditorViewModel,
    pendingScrollLine: State<Int?>,
    scrollToLine: MutableState<Int?>,
) {
    pendingScrollLine.value?.let { line ->
        scrollToLine.value = line
        // Consumed only after copying the line, so the next pass does not apply the same scroll
        // again.
        vm.consumePendingScroll()
    }
}
