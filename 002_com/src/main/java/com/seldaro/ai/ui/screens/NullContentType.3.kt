package com.seldaro.ai.ui.screens

// Default content type for list items: always null.
private object NullItemContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item and returns null for every input.
     */
    override fun invoke(item: Any?): Nothing? = null
}
