package com.seldaro.ai.ui.screens

/**
 * Default content type for list items: always null.
 */
@Suppress("unused")
private object NullContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
