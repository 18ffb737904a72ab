package com.seldaro.ai.cli

/**
 * Lets only [FollowItem.Event] items through; [FollowItem.Finished] and
 * [FollowItem.Stop] are dropped.
 */
internal class FollowEventFilter {
    /**
     * Only Event yields true; Finished and Stop both yield false.
     */
    suspend operator fun invoke(item: FollowItem): Boolean = item is FollowItem.Event
}
