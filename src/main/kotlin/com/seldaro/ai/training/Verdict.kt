/*
 * Pairs each verdict with its wire string, which both serialization and the lookup below use.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Verdict, serialized as `good` / `bad`. */
@Serializable
public enum class Verdict(public val wire: String) {
    @SerialName("good") GOOD("good"),
    @SerialName("bad")  BAD("bad");

    public companion object {
        /**
         * A null value, or one that matches no wire string exactly (including by case), yields
         * null.
         */
        public fun fromWire(value: String?): Verdict? = entries.firstOrNull { it.wire == value }
    }
}
