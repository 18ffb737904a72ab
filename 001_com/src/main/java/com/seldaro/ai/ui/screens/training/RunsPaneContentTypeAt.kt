/*
 * Turns a per-job content-type function into an index lookup over items; an out-of-range index
 * throws.
 */
package com.seldaro.ai.ui.screens.training

public class RunsPaneContentTypeAt(public val contentType: (com.seldaro.ai.training.TrainingJobSummary) -> Any?, public val items: List<com.seldaro.ai.training.TrainingJobSummary>) : (Int) -> Any? {
    public override fun invoke(index: Int): Any? { return contentType(items[index]) }
}
