package com.seldaro.ai.viewmodel

// Coroutine body that runs [AppViewModel.debounceAndFlush].
internal suspend fun AppViewModel.debounceAndFlushScope() {
    // Runs in the calling coroutine and returns only when the flush returns.
    debounceAndFlush()
}
