package com.seldaro.ai.ui.screens

/** Default content type for hybrid result items: none. */
internal object HybridResultNoType : Function1<Any?, Nothing?> {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
