package com.seldaro.ai.ui.branding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Seldaro AI brand mark — a bar of three upper nodes joined to a bottom node
 * by two crossing strands.
 *
 * Pass [tint] for a single-tone mark; leave it null for the brand gradient.
 */
@Composable
fun SeldaroLogoMark(
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    tint: Color? = null,
) {
    Canvas(modifier.size(size)) {
        // minDimension keeps the mark square inside a non-square canvas; a 48 px canvas gives s =
        // 0.5.
        val s = this.size.minDimension / 96f // the mark is laid out on a 96-unit grid
        fun p(x: Float, y: Float) = Offset(x * s, y * s)

        // A gradient whose two stops share one colour paints flat, so one Brush type serves every
        // draw call.
        val brush = tint?.let { c -> Brush.linearGradient(0f to c, 1f to c) }
            ?: Brush.linearGradient(
                *BRAND_GRADIENT_STOPS,
                start = p(20f, 14f),
                end = p(76f, 86f),
            )

        // Top bar joining the three upper nodes
        drawLine(brush, p(24f, 26f), p(72f, 26f), strokeWidth = 9f * s, cap = StrokeCap.Round)
        // Strands a and b mirror each other about x = 48, with controls 7.5 units either side, so
        // they cross at (48, 52).
        val a = Path().apply {
            moveTo(48f * s, 26f * s); cubicTo(40.5f * s, 35f * s, 40.5f * s, 46f * s, 48f * s, 52f * s)
            cubicTo(55.5f * s, 58f * s, 55.5f * s, 69f * s, 48f * s, 82f * s)
        }
        val b = Path().apply {
            moveTo(48f * s, 26f * s); cubicTo(55.5f * s, 35f * s, 55.5f * s, 46f * s, 48f * s, 52f * s)
            cubicTo(40.5f * s, 58f * s, 40.5f * s, 69f * s, 48f * s, 82f * s)
        }
        val stroke = Stroke(width = 7f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
        drawPath(a, brush, style = stroke)
        drawPath(b, brush, style = stroke)
        // Nodes are drawn after the bar and strands so their discs cover the stroke ends.
        drawCircle(brush, 9f * s, p(24f, 26f))
        drawCircle(brush, 9f * s, p(48f, 26f))
        drawCircle(brush, 9f * s, p(72f, 26f))
        drawCircle(brush, 7f * s, p(48f, 52f))
        drawCircle(brush, 9f * s, p(48f, 82f))
    }
}

// Brand gradient stops.
private val BRAND_GRADIENT_STOPS = arrayOf(
    0f to Color(0xFF6D5DF6),   // violet
    0.5f to Color(0xFF4F46E5), // indigo
    1f to Color(0xFF0EA5C4),   // teal
)
