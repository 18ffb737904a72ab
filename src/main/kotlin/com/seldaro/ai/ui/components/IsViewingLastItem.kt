/*
 * Lets list screens tell whether a lazy list is scrolled to its end.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.lazy.LazyListState

/** Whether the list's last item is on screen (an empty list counts as at the bottom). */
internal fun LazyListState.isViewingLastItem(): Boolean {
    val info = layoutInfo
    if (info.totalItemsCount == 0) return true
    // With nothing visible the index falls back to -1. For example, 10 items with index 9 visible
    // gives true, and index 7 gives false.
    return (info.visibleItemsInfo.lastOrNull()?.index ?: -1) >= info.totalItemsCount - 1
}
