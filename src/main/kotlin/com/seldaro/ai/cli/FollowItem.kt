package com.seldaro.ai.cli

import com.seldaro.ai.training.TrainerEvent

/**
 * Typed follow-event flow: an upstream event, normal completion of the
 * upstream flow, or a requested stop.
 */
internal sealed interface FollowItem {
    /**
     * Not a data class, so two Event wrappers of the same event compare unequal.
     */
    class Event(val event: TrainerEvent) : FollowItem
    /** Emitted once after the upstream event flow completes normally. */
    data object Finished : FollowItem

    /** A requested stop — never a normal completion. */
    data object Stop : FollowItem
}
