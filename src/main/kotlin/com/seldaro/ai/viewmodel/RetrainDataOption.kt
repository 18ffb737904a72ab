/*
 * Enumerates the data sources a retrain can draw on, each carrying a short label and a one-line
 * detail, in the order values() returns them.
 */
package com.seldaro.ai.viewmodel

enum class RetrainDataOption(val label: String, val detail: String) {
    ORIGINAL("Original dataset", "train on the parent's data again"),
    ORIGINAL_PLUS_FEEDBACK("Original + feedback",
        "the parent's data plus your corrections and good replies (SFT)"),
    FEEDBACK_ONLY("Feedback only", "only your corrections and good replies (SFT)"),
    PREFERENCE("Preference pairs from feedback",
        "bad reply vs correction pairs; switches the objective to DPO");
}
