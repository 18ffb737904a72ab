package com.seldaro.ai.ui.screens.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.seldaro.ai.model.EditorTab
import com.seldaro.ai.ui.components.VerticalScrollbarSlot
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.ui.theme.SyntaxColorScheme
import com.seldaro.ai.ui.theme.SyntaxColors
import com.seldaro.ai.util.detectLanguage
import com.seldaro.ai.util.highlight
import com.seldaro.ai.util.toSpanStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val MAX_RENDERED_LINE_NUMBERS = 20_000

/**
 * Builds the annotated string for [text] using [language].
 * Spans are computed against the raw text first, then applied at the same offsets.
 */
fun buildEditorHighlight(text: String, language: String?, scheme: SyntaxColorScheme): AnnotatedString {
    // Empty text skips the highlighter.
    if (text.isEmpty()) return AnnotatedString(text)
    val spans = highlight(text, language)
    // With no spans, plain text is returned unchanged.
    if (spans.isEmpty()) return AnnotatedString(text)
    return buildAnnotatedString {
        append(text)
        // Span offsets index into text, which is appended unchanged, so they apply at the same
        // positions.
        spans.forEach { s -> addStyle(s.token.toSpanStyle(scheme), s.start, s.end) }
    }
}

/**
 * Code editor pane with a real editable [BasicTextField], scrollable line-number
 * gutter, IDE syntax highlighting (debounced, computed off the main thread), and
 * find-match tinting. The gutter follows the editor's vertical scroll state so
 * they stay aligned; find/jump go through the same state.
 */
@Composable
fun CodeEditorPane(
    activeTab: EditorTab,
    fieldValue: TextFieldValue,
    onFieldValueChange: (TextFieldValue) -> Unit,
    wordWrap: Boolean,
    // Find/replace: ranges into the text for highlighting, active match index,
    // and a pending line to scroll the view to (consumed after scrolling).
    matchRanges: List<IntRange>,
    currentMatchIdx: Int,
    scrollToLine: Int?,
    onScrollConsumed: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    val horizontalScroll = rememberScrollState()
    val gutterScroll = rememberScrollState()
    val density = LocalDensity.current
    val colors = AiTheme.colors
    val scheme = SyntaxColors.current()

    val language = activeTab.language ?: detectLanguage(activeTab.fullPath)
    val findCurrent = colors.warning.fg.copy(alpha = 0.5f)
    val findOther = colors.accent.copy(alpha = 0.25f)

    // Syntax highlighting is debounced and computed off the main thread. Plain
    // text is shown while editing, then spans are recomputed ~150ms after
    // editing pauses. The state flows into the visualTransformation only.
    var syntaxAnnotated by remember(activeTab.id, language) {
        mutableStateOf(AnnotatedString(fieldValue.text))
    }
    LaunchedEffect(fieldValue.text, language) {
        // Each text change restarts this effect and cancels the pending delay, which is the
        // debounce. Resetting to plain text first keeps old spans off the edited text.
        syntaxAnnotated = AnnotatedString(fieldValue.text)
        delay(150)
        // Highlighting runs on Dispatchers.Default so large files don't block the UI thread during
        // recomposition.
        syntaxAnnotated = withContext(Dispatchers.Default) {
            buildEditorHighlight(fieldValue.text, language, scheme)
        }
    }

    // Compose find-match highlights on top of the syntax coloring. The
    // identity offset mapping preserves the text length, so raw match
    // offsets map straight into the transformed output.
    val transformation = remember(
        syntaxAnnotated, matchRanges, currentMatchIdx, findCurrent, findOther,
    ) {
        VisualTransformation { raw ->
            val base = if (syntaxAnnotated.length == raw.text.length) syntaxAnnotated
                       else AnnotatedString(raw.text)
            val annotated = buildAnnotatedString {
                append(base)
                matchRanges.forEachIndexed { i, r ->
                    if (r.first <= r.last && r.last < raw.text.length) {
                        // IntRange is inclusive while addStyle takes an exclusive end, so a match
                        // 4..6 is styled over 4 until 7.
                        addStyle(SpanStyle(background = if (i == currentMatchIdx) findCurrent else findOther), r.first, r.last + 1)
                    }
                }
            }
            // The annotated copy should keep the raw length; this check keeps
            // OffsetMapping.Identity valid if it ever differs.
            val finalText = if (annotated.length == raw.text.length) annotated else AnnotatedString(raw.text)
            TransformedText(finalText, OffsetMapping.Identity)
        }
    }

    // Total line count derived from the live editor text.
    val lineCount = remember(fieldValue.text) {
        // Counts newline characters plus one, so empty text is one line and a trailing newline
        // adds an empty last line.
        var n = 1
        for (c in fieldValue.text) if (c == '\n') n++
        n
    }
    // Only build the full line-number string up to MAX_RENDERED_LINE_NUMBERS.
    // Beyond that the gutter shows the line count instead.
    val gutterNumbers = remember(lineCount) {
        // An empty string tells the gutter to show the line count instead of numbers.
        if (lineCount > MAX_RENDERED_LINE_NUMBERS) ""
        else buildString(lineCount * 5) {
            for (i in 1..lineCount) { append(i); append('\n') }
        }
    }
    // Gutter width grows with the number of digits in the line count,
    // clamped to 32..80dp.
    val charWidth = 8
    val gutterPad = 12
    val gutterWidth = remember(lineCount) {
        // For example, 1234 lines gives 4 × 8 + 12 = 44dp, while 9 lines gives 20dp and is raised
        // to 32dp.
        val digits = lineCount.toString().length
        (digits * charWidth + gutterPad).dp.coerceIn(32.dp, 80.dp)
    }

    // Keep the independently-scrolling gutter aligned with the editor.
    LaunchedEffect(scroll.value) {
        // This effect restarts on every pixel the editor scrolls, and the gutter only moves when
        // it differs.
        if (gutterScroll.value != scroll.value) gutterScroll.scrollTo(scroll.value)
    }
    // Scroll to a pending line (consumed after one shot). The line height is
    // a `sp`, so convert via LocalDensity to match the editor.
    LaunchedEffect(scrollToLine) {
        // A null target, or one at zero or below, does nothing and is not consumed.
        if (scrollToLine != null && scrollToLine > 0) {
            val lineH = with(density) { 20.sp.toPx() }
            scope.launch { scroll.animateScrollTo(((scrollToLine - 1) * lineH).toInt()) }
            // The scroll runs in the composition scope, so clearing scrollToLine here restarts
            // this effect without cancelling the animation.
            onScrollConsumed()
        }
    }

    // A fixed 20sp line height keeps the line-number gutter and the editor
    // code lined up exactly.
    val bodyStyle = AiTheme.type.body.copy(
        color = colors.textPrimary,
        fontFamily = FontFamily.Monospace,
        lineHeight = 20.sp,
    )
    val lineNumStyle = AiTheme.type.code.copy(
        color = colors.textTertiary,
        textAlign = TextAlign.End,
        lineHeight = 20.sp,
    )

    Surface(modifier = modifier, color = colors.canvas) {
        Box(Modifier.fillMaxSize()) {
            // Fill the pane and align children to the absolute top: the gutter
            // numbers and the editor text MUST start on the same first line.
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // Line-number gutter with its own scroll state, kept in sync with the editor.
                Column(
                    modifier = Modifier
                        .width(gutterWidth)
                        .fillMaxHeight()
                        .background(colors.panelAlt)
                        .verticalScroll(gutterScroll)
                        // Top and bottom insets match the editor's so the numbers line up.
                        .padding(start = 0.dp, top = AiSpacing.sm, end = 10.dp, bottom = AiSpacing.xxl),
                    horizontalAlignment = Alignment.End,
                ) {
                    if (gutterNumbers.isNotEmpty()) {
                        Text(gutterNumbers, style = lineNumStyle)
                    } else {
                        // File is too large to render all line numbers; show count instead.
                        Text("$lineCount lines", modifier = Modifier.padding(top = AiSpacing.xs), style = lineNumStyle)
                    }
                }
                VerticalDivider(color = colors.borderSubtle)
                // The shared scroll + the editable text field.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(colors.canvas)
                        .then(if (!wordWrap) Modifier.horizontalScroll(horizontalScroll) else Modifier)
                        .verticalScroll(scroll),
                ) {
                    BasicTextField(
                        value = fieldValue,
                        onValueChange = onFieldValueChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = AiSpacing.sm, top = AiSpacing.sm, end = AiSpacing.lg, bottom = AiSpacing.xxl)
                            .then(if (wordWrap) Modifier else Modifier.wrapContentWidth(align = Alignment.Start, unbounded = true)),
                        textStyle = bodyStyle,
                        visualTransformation = transformation,
                        cursorBrush = SolidColor(colors.accent),
                    )
                }
            }
            // The scrollbar follows the editor's scroll state, and the gutter follows through the
            // sync effect.
            VerticalScrollbarSlot(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight())
        }
    }
}
