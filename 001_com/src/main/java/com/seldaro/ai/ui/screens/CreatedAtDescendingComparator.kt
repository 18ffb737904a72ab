/*
 * Passes b before a to compareValues, so a later createdAt sorts ahead of an earlier one.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.viewmodel.ConversationSession

// Newest sessions first.
private class CreatedAtDescendingComparator<T> : Comparator<ConversationSession> {
    override fun compare(
        a: ConversationSession,
        b: ConversationSession,
    ): Int = compareValues(b.createdAt, a.createdAt)
}
