/*
 * Pairs each owner kind with the string stored in the lock body.
 */
package com.seldaro.ai.training.lease

/** Owner kind discriminator. */
enum class OwnerKind(val wire: String) {
    GUI("gui"),
    SERVE("serve"),
    FOREGROUND("foreground");

    companion object {
        /**
         * Null or unmatched strings return null.
         */
        fun fromWire(value: String?): OwnerKind? = entries.firstOrNull { it.wire == value }
    }
}
