package com.seldaro.ai.marketplace

/** Specific reasons a marketplace install can fail. [message] is a user-facing string. */
sealed class MarketplaceInstallException(message: String) : Exception(message) {
    class PayloadMissing(templateId: String) :
        MarketplaceInstallException("Template '$templateId' has no payload to install.")

    /**
     * [detail] is appended verbatim to the user-facing message.
     */
    class PayloadInvalid(templateId: String, detail: String) :
        MarketplaceInstallException("Template '$templateId' payload is invalid: $detail")

    /** The id collides with a built-in; a marketplace install can't replace it. */
    class BuiltinCollision(id: String) :
        MarketplaceInstallException("'$id' is a built-in and cannot be replaced by a marketplace install. Publish under a different id.")

    /**
     * [rogue] lists every out-of-namespace tool name, and the whole pack is rejected, not partly
     * installed.
     */
    class PackNamespaceViolation(packId: String, rogue: List<String>) :
        MarketplaceInstallException("Pack '$packId' declares tools outside its namespace and was not installed: ${rogue.joinToString(", ")}")

    /**
     * Takes no arguments because the message is fixed.
     */
    class UnsupportedPlatform :
        MarketplaceInstallException("Installing from the marketplace requires the desktop app.")

    /**
     * Both [path] and [detail] appear in the user-facing message.
     */
    class WriteFailed(path: String, detail: String) :
        MarketplaceInstallException("Could not write $path: $detail")
}
