package com.seldaro.ai.engine

/**
 * Where a resolved engine binary came from; [inApp] marks binaries that ship
 * inside the app.
 */
enum class EngineBinarySource(
    val label: String,
    val inApp: Boolean,
) {
    /**
     * Only BUNDLED counts as shipped inside the app.
     */
    BUNDLED("bundled with the app", inApp = true),
    EXPLICIT("explicit path", inApp = false),
    SEARCH_PATH("install location outside the app", inApp = false),
}
