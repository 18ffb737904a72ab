/*
 * Turns a per-job key function into an index lookup over items, throwing on out-of-range indexes.
 */
package com.seldaro.ai.ui.screens.training

public class RunsPaneKeyAt(public val key: (com.seldaro.ai.training.TrainingJobSummary) -> Any?, public val items: List<com.seldaro.ai.training.TrainingJobSummary>) : (Int) -> Any? {
    public override fun invoke(index: Int): Any? { return key(items[index]) }
}
