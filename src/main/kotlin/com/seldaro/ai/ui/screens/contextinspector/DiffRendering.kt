/*
 * Renders a line diff between two texts as prefixed, colored code-style text. DiffText reads the
 * theme colors and caches the output of renderDiff, keyed on both texts and all three colors.
 * renderDiff either shows the current text under a size notice when an input is too long, or walks
 * the operations from diffLines and styles each line by its kind.
 */
package com.seldaro.ai.ui.screens.contextinspector

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.ui.theme.StatusTone
import com.seldaro.ai.util.DiffOp
import com.seldaro.ai.util.diffLines

@Composable
fun DiffText(previous: String, current: String, modifier: Modifier = Modifier) {
    val addTone = AiTheme.colors.success
    val delTone = AiTheme.colors.danger
    val neutralColor = AiTheme.colors.textSecondary
    // The tones are part of the key as well as the texts, so a theme change rebuilds the string.
    val annotated = remember(previous, current, addTone, delTone, neutralColor) {
        renderDiff(previous, current, addTone, delTone, neutralColor)
    }
    Text(text = annotated, modifier = modifier, style = AiTheme.type.code)
}

fun renderDiff(
    previous: String,
    current: String,
    addTone: StatusTone,
    delTone: StatusTone,
    neutralColor: Color,
): AnnotatedString {
    // Inputs above this line count are not diffed; the current text is shown as is.
    val maxLines = 10_000
    // This is the newline count plus one, so an empty string counts as one line, "a\nb" as two,
    // and a trailing newline adds one more.
    val lineCountA = previous.count { it == '\n' } + 1
    val lineCountB = current.count { it == '\n' } + 1
    // Either side alone over the limit triggers the fallback, e.g. 10,001 lines against 3.
    if (lineCountA > maxLines || lineCountB > maxLines) {
        return buildAnnotatedString {
            withStyle(SpanStyle(color = neutralColor)) {
                append("Diff truncated: payload too large (")
                append(maxOf(lineCountA, lineCountB).toString())
                append(" lines).\n\n")
            }
            // Only the current text is shown here, and the previous text is dropped.
            withStyle(SpanStyle(color = neutralColor)) { append(current) }
        }
    }
    val ops = diffLines(previous, current)

    return buildAnnotatedString {
        ops.forEach { op ->
            when (op) {
                is DiffOp.Equal -> withStyle(SpanStyle(color = neutralColor)) {
                    // The two spaces match the width of the "- " and "+ " markers, so all lines
                    // stay aligned.
                    append("  ")
                    append(op.text)
                    append('\n')
                }
                is DiffOp.Delete -> withStyle(
                    SpanStyle(
                        color = delTone.fg,
                        background = delTone.bg,
                        textDecoration = TextDecoration.LineThrough,
                    ),
                ) {
                    // Deleted lines are also struck through, so they differ from inserts even
                    // without color.
                    append("- ")
                    append(op.text)
                    append('\n')
                }
                is DiffOp.Insert -> withStyle(
                    SpanStyle(
                        color = addTone.fg,
                        background = addTone.bg,
                    ),
                ) {
                    append("+ ")
                    append(op.text)
                    append('\n')
                }
            }
        }
    }
}
