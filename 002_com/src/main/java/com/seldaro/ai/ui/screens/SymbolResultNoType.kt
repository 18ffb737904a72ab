package com.seldaro.ai.ui.screens

/** Default content type for symbol result items: none. */
internal object SymbolResultNoType : Function1<Any?, Nothing?> {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
