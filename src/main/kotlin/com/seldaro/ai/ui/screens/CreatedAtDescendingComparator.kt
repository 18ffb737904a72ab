package com.seldaro.ai.ui.screens

import com.seldaro.ai.viewmodel.ConversationSession

/**
 * Orders conversation sessions by creation time, newest first.
 */
internal class CreatedAtDescendingComparator : Comparator<ConversationSession> {
    /**
     * The swapped arguments sort later createdAt first. Equal times compare as 0.
     */
    override fun compare(a: ConversationSession, b: ConversationSession): Int =
        compareValues(b.createdAt, a.createdAt)
}
