package com.seldaro.ai.commerce

import kotlinx.serialization.Serializable

// This file shows part of the class CommerceAgentService. It covers the companion helper that converts major currency units to minor units, plus the serializable TriggersBody holder. The companion members declared in other parts:
// val SUMMARY_WINDOWS: List<String>
// val GATEABLE_ACTIONS: List<String>
class CommerceAgentService {

    companion object {
        /**
         * Zero or negative gives 0; rint stops 0.29*100 (28.999...) truncating to 28 instead of
         * 29.
         */
        fun majorToMinor(major: Double): Long = if (major <= 0) 0L else Math.rint(major * 100).toLong()
    }

    /**
     * Default lets a body without "triggers" decode as an empty list.
     */
    @Serializable private data class TriggersBody(val triggers: List<AgentTrigger> = emptyList())
}
