/*
 * Turns a per-entity content-type function into a lookup by row index for the lazy list.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.db.KgEntity

private class TeamKnowledgeItemContentType(
    private val contentType: (KgEntity) -> Any?,
    private val items: List<KgEntity>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        // An index outside items throws.
        val itemContentFactoryResult = contentType(items[index])
        return itemContentFactoryResult
    }
}
