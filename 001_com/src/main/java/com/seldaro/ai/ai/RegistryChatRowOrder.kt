/*
 * Orders local chat rows by their index in the catalog map; a row whose id is absent gets
 * Int.MAX_VALUE and so sorts last.
 */
package com.seldaro.ai.ai

import kotlin.comparisons.compareValues

private class RegistryChatRowOrder(
    private val catalogOrder: Map<String, Int>
) : Comparator<SeldaroLocalLlmProvider.LocalChatRow> {
    override fun compare(
        a: SeldaroLocalLlmProvider.LocalChatRow,
        b: SeldaroLocalLlmProvider.LocalChatRow
    ): Int {
        val x = catalogOrder[a.id] ?: Int.MAX_VALUE
        val y = catalogOrder[b.id] ?: Int.MAX_VALUE
        return compareValues(x, y)
    }
}
