/*
 * Returns null for any argument, so it supplies no key for any item.
 */
package com.seldaro.ai.ui.screens

private object TeamKnowledgeNoItemKey : (Any) -> Any? {
    override fun invoke(
        it: Any,
    ): Any? {
        val itemContentFactoryResult = null
        return itemContentFactoryResult
    }
}
