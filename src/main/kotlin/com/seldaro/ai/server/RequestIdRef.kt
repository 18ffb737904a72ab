package com.seldaro.ai.server

/**
 * Bound reference to [LocalApiServer.newRequestId].
 */
internal fun LocalApiServer.requestIdRef(): () -> String = this::newRequestId
