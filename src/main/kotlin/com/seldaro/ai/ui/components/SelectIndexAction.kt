/*
 * When invoked, writes its fixed index into the shared selected-index state.
 */
package com.seldaro.ai.ui.components

import androidx.compose.runtime.MutableIntState

class SelectIndexAction(
    private val index: Int,
    private val selectedIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        selectedIndex.intValue = index
    }
}
