package com.seldaro.ai.ui.components

// Default item key: no explicit key for any item.
object ProposedEditsRailItemKeyDefault : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item gets the same null key.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
