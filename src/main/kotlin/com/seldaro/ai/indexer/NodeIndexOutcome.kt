package com.seldaro.ai.indexer

import com.seldaro.ai.agent.HeadlessGroundingNotice

/**
 * Terminal state of one remote node's index attempt. [Skipped], [Failed], and
 * [Partial] carry a non-COMPLETE index state.
 */
sealed interface NodeIndexOutcome {
    /** Index state for this node. */
    val state: HeadlessGroundingNotice.IndexState
    val summary: String

    /** Node was skipped before any indexing. */
    data class Skipped(val reason: String) : NodeIndexOutcome {
        override val state = HeadlessGroundingNotice.IndexState.NONE
        override val summary = "skipped — $reason"
    }

    /** Node indexed; [semanticReady] is false when there are no embeddings. */
    data class Indexed(val files: Int, val semanticReady: Boolean, val detail: String) : NodeIndexOutcome {
        /**
         * COMPLETE only with embeddings; without them the node is lexical-only.
         */
        override val state = if (semanticReady) HeadlessGroundingNotice.IndexState.COMPLETE
            else HeadlessGroundingNotice.IndexState.LEXICAL_ONLY
        /**
         * For example, files=12 and semanticReady=false give "indexed 12 file(s) — <detail> (no
         * embeddings)".
         */
        override val summary =
            "indexed $files file(s) — $detail${if (semanticReady) "" else " (no embeddings)"}"
    }

    /** Budget ran out; the index covers only [processedFiles] of [totalFiles]. */
    data class Partial(val processedFiles: Int, val totalFiles: Int) : NodeIndexOutcome {
        override val state = HeadlessGroundingNotice.IndexState.PARTIAL
        override val summary =
            "PARTIAL — $processedFiles of $totalFiles file(s) before the budget ran out"
    }

    /** Indexing was attempted but failed. */
    data class Failed(val reason: String) : NodeIndexOutcome {
        /**
         * Same NONE state as Skipped, so only the summary prefix tells a failure from a skip.
         */
        override val state = HeadlessGroundingNotice.IndexState.NONE
        override val summary = "FAILED — $reason"
    }
}
