package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.viewmodel.WizardFormat
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max

/**
 * The derived shape of the loss/val/baseline chart: the two series, a single step domain, and a
 * value domain.
 *
 * Linear scale pads a little below the data and floors at zero when the data is non-negative,
 * while log scale only clamps the lower bound to [MIN_LOG_VALUE] (log 0 is undefined).
 */
data class MetricChartModel(
    val train: List<MetricPoint>,
    val eval: List<MetricPoint>,
    /** The baseline loss, if known. */
    val baseline: Double?,
    val logScale: Boolean,
) {
    /** True when neither series has any points. */
    val isEmpty: Boolean
        get() = train.isEmpty() && eval.isEmpty()

    val minStep: Long get() = (train + eval).minOfOrNull { it.step } ?: 0L
    /**
     * At least one step wide so x() never divides by zero. A single point at step 5 gives the
     * domain 5..6.
     */
    val maxStep: Long get() = maxOf((train + eval).maxOfOrNull { it.step } ?: 1L, minStep + 1L)

    /**
     * The baseline is included so the value domain also covers the baseline line.
     */
    private val values: List<Double>
        get() = (train + eval).mapNotNull { it.loss }
            .filter { it.isFinite() } + listOfNotNull(baseline)

    val minValue: Double get() {
        val lo = values.minOrNull() ?: 0.0
        return if (logScale) maxOf(lo, MIN_LOG_VALUE)
        else {
            // Pads 5% of the magnitude below the lowest value. 2.0 gives 1.9, and -2.0 gives -2.1.
            val pad = (lo - abs(lo) * 0.05)
            if (lo >= 0) maxOf(pad, 0.0) else pad
        }
    }
    val maxValue: Double get() {
        val hi = values.maxOrNull() ?: 1.0
        // When all values are equal, or there are none, this widens the range to one unit so y()
        // keeps a positive span.
        return if (hi <= minValue) minValue + 1.0 else hi
    }

    /** A value's height along the axis, 0 = bottom … 1 = top, on the active scale. */
    fun y(value: Double): Double =
        if (logScale) {
            val v = maxOf(value, MIN_LOG_VALUE)
            val lo = ln(minValue)
            val hi = ln(maxValue)
            // Clamping v above keeps ln() defined for zero or negative inputs.
            if (hi <= lo) 0.5 else (ln(v) - lo) / (hi - lo)
        } else {
            val span = maxValue - minValue
            if (span <= 0) 0.5 else (value - minValue) / span
        }

    /** A step's position along the axis, 0 = left … 1 = right. */
    fun x(step: Long): Double =
        (step - minStep).toDouble() / (maxStep - minStep).toDouble()

    /** The point nearest a fraction of the way across the step domain. */
    fun nearest(fraction: Double): Readout? {
        if (isEmpty) return null
        // toLong() truncates, so the target is the step at or just below the fraction.
        val step = minStep + ((maxStep - minStep) * fraction.coerceIn(0.0, 1.0)).toLong()
        val t = train.minByOrNull { kotlin.math.abs(it.step - step) }
        val e = eval.minByOrNull { kotlin.math.abs(it.step - step) }
        // Snap to whichever series has a sample closest to the requested step.
        val at = listOfNotNull(t?.step, e?.step).minByOrNull { kotlin.math.abs(it - step) } ?: return null
        // A series contributes only if its nearest sample sits exactly at the snapped step.
        // Otherwise its fields stay null.
        val tLoss = t?.takeIf { it.step == at }
        val eLoss = e?.takeIf { it.step == at }
        return Readout(at, tLoss?.loss, eLoss?.loss, tLoss?.tokPerSec)
    }

    data class Readout(
        val step: Long,
        val trainLoss: Double?,
        val evalLoss: Double?,
        val tokPerSec: Double?,
    ) {
        fun text(): String = buildString {
            append("step ").append(step)
            trainLoss?.let { append(" · loss ").append(WizardFormat.loss(it)) }
            evalLoss?.let { append(" · eval ").append(WizardFormat.loss(it)) }
            tokPerSec?.let { append(" · ").append(it.toLong()).append(" tok/s") }
        }
    }

    companion object {
        /** The most points kept per series. */
        const val MAX_POINTS = 500
        const val MIN_LOG_VALUE = 1e-4

        fun of(points: List<MetricPoint>, baseline: Double?, logScale: Boolean): MetricChartModel {
            // Points with a null or non-finite loss are dropped before sorting by kind. "final"
            // points plot as eval.
            val clean = points.filter { it.loss != null && it.loss.isFinite() }
            val train = thin(clean.filter { it.kind == "train" }.sortedBy { it.step })
            val eval = thin(clean.filter { it.kind == "eval" || it.kind == "final" }.sortedBy { it.step })
            // An explicit baseline wins. Otherwise the latest baseline point is used.
            val base = baseline ?: clean.lastOrNull { it.kind == "baseline" }?.loss
            return MetricChartModel(train, eval, base?.takeIf { it.isFinite() }, logScale)
        }

        /**
         * Keep at most [MAX_POINTS], sampled at an even stride. Always retains the first and
         * last points so the run's true extent is never lost.
         */
        fun thin(points: List<MetricPoint>): List<MetricPoint> {
            if (points.size <= MAX_POINTS) return points
            // Taking 499 evenly strided samples plus the last point caps the result at MAX_POINTS.
            // With 1000 points the stride is about 2.004 and the highest sampled index is 998.
            val stride = points.size.toDouble() / (MAX_POINTS - 1)
            val kept = (0 until MAX_POINTS - 1).map { points[(it * stride).toInt()] }
            // distinctBy removes a duplicate step, for example when the last point was already
            // sampled.
            return (kept + points.last()).distinctBy { it.step }
        }
    }
}
