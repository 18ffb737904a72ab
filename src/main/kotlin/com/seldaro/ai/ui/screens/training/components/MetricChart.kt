/*
 * Draws a live loss chart on a Canvas, with a legend row, a hover readout and a log-scale switch.
 * MetricChart builds a MetricChartModel from the points, the baseline and the toggle, and the
 * readout, the accessibility text and the drawing all read from that one model. Pointer events
 * store the hovered X as a fraction of the width in shared state. The readout asks the model for
 * the point nearest that fraction, and the Canvas draws a vertical line there. pixelOf turns the
 * model's x and y fractions into pixels, flipping Y so that larger fractions sit higher.
 */
package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.WizardFormat

/**
 * Live loss chart: train-loss polyline, eval-loss points, a dashed baseline,
 * a hover readout at the pointer's X, and a linear/log Y-axis toggle.
 */
@Composable
fun MetricChart(
    points: List<MetricPoint>,
    baselineEvalLoss: Double?,
    modifier: Modifier = Modifier,
) {
    // Flipping this switch rebuilds the model, because logScale is one of the keys of the remember
    // below.
    var logScale by remember { mutableStateOf(false) }
    var hover by remember { mutableStateOf<Double?>(null) } // hovered X as a fraction of the chart width
    // A new points list, baseline or toggle yields a fresh model. The model is also the
    // pointerInput key, so each new model restarts the pointer loop.
    val model = remember(points, baselineEvalLoss, logScale) {
        MetricChartModel.of(points, baselineEvalLoss, logScale)
    }
    val colors = AiTheme.colors

    Column(modifier = modifier.testTag("ai.training.metricChart"),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
            verticalAlignment = Alignment.CenterVertically) {
            Legend("train loss", colors.accent)
            Legend("eval loss", colors.info.fg)
            if (model.baseline != null) Legend("baseline", colors.textTertiary)
            Row(modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                verticalAlignment = Alignment.CenterVertically) {
                // If hover is null or the model finds no nearest point, the placeholder shows
                // instead: "No steps yet" for an empty model, otherwise the hover hint.
                val readout = hover?.let { model.nearest(it)?.text() }
                Text(text = readout ?: if (model.isEmpty) "No steps yet" else "Hover the chart for values",
                    color = colors.textSecondary, maxLines = 1, style = AiTheme.type.caption)
            }
            Text("Log scale", color = colors.textSecondary, style = AiTheme.type.caption)
            Switch(checked = logScale, onCheckedChange = { logScale = it })
        }

        // For 3 train points and 1 eval point this reads "Loss chart: 3 train points, 1 eval
        // points". The last train loss is added only when the last train point has a non-null
        // loss.
        val description = buildString {
            append("Loss chart: ").append(model.train.size).append(" train points, ")
                .append(model.eval.size).append(" eval points")
            model.train.lastOrNull()?.loss?.let { append(", last train loss ").append(WizardFormat.loss(it)) }
            model.baseline?.let { append(", baseline ").append(WizardFormat.loss(it)) }
        }

        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .semantics { contentDescription = description }
                .pointerInput(model) {
                    awaitPointerEventScope {
                        // The loop has no exit of its own and ends only when the pointerInput
                        // coroutine is cancelled.
                        while (true) {
                            val event = awaitPointerEvent()
                            val pos = event.changes.firstOrNull()?.position
                            // An event with no changes leaves hover as it was. Otherwise x=150 on
                            // a 300-pixel width stores 0.5. The value is not clamped here, so a
                            // pointer past the edge can store more than 1.
                            if (pos != null) {
                                hover = if (event.type == PointerEventType.Exit) null
                                else if (size.width > 0) pos.x.toDouble() / size.width else null
                            }
                        }
                    }
                },
        ) {
            val w = size.width
            val h = size.height
            // Grid
            repeat(5) { i ->
                val gy = h * i / 4f
                drawLine(colors.borderSubtle, Offset(0f, gy), Offset(w, gy), 1f)
            }
            if (model.isEmpty) return@Canvas

            // Baseline (dashed)
            model.baseline?.let { b ->
                val yy = (h - model.y(b) * h).toFloat()
                // This uses the same flip as pixelOf: a y fraction of 0.25 on a 200-pixel height
                // gives a line at 150.
                drawLine(colors.textTertiary, Offset(0f, yy), Offset(w, yy), 2f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 8f), 0f))
            }
            // Train polyline
            if (model.train.size >= 2) {
                // Points are joined in list order, so the line follows the order of model.train.
                val path = Path()
                model.train.forEachIndexed { i, p ->
                    val pt = pixelOf(model, w, h, p)
                    if (i == 0) path.moveTo(pt.x, pt.y) else path.lineTo(pt.x, pt.y)
                }
                drawPath(path, colors.accent, style = Stroke(width = 3f))
            } else {
                // With zero or one train point no segment can be formed, so each point, if any,
                // becomes a dot.
                model.train.forEach { drawCircle(colors.accent, 4f, pixelOf(model, w, h, it)) }
            }
            // Eval points
            model.eval.forEach { drawCircle(colors.info.fg, 5f, pixelOf(model, w, h, it)) }

            // Hover crosshair
            hover?.let { f ->
                val x = (f.coerceIn(0.0, 1.0) * w).toFloat()
                // The clamp keeps the line inside the canvas: a stored 1.3 on a 400-pixel width
                // draws at x=400.
                drawLine(colors.borderStrong, Offset(x, 0f), Offset(x, h), 1f)
            }
        }
    }
}

@Composable
private fun Legend(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        // Each legend entry is a bullet in the series colour followed by the label in secondary
        // text colour.
        Text("●", color = color, style = AiTheme.type.caption)
        Text(label, color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
    }
}

private fun pixelOf(m: MetricChartModel, w: Float, h: Float, p: MetricPoint): Offset {
    val x = (m.x(p.step) * w).toFloat()
    // A null loss is plotted as if it were 0.0. A y fraction of 0 lands on the bottom edge and 1
    // on the top edge.
    val y = (h - m.y(p.loss ?: 0.0) * h).toFloat()
    return Offset(x, y)
}
