/*
 * Maps a row index to the key of the entity at that position, so lazy list rows follow their
 * entities.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.db.KgEntity

private class TeamKnowledgeItemKey(
    private val key: (KgEntity) -> Any,
    private val items: List<KgEntity>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        val itemContentFactoryResult = key(items[index])
        return itemContentFactoryResult
    }
}
