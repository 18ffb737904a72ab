/*
 * Renders a single chat message, with its attachments, tool calls, generated media and grounding,
 * inside a bubble whose side and tint depend on the role. Each part appears only when the message
 * has it, in a fixed order: role caption, attached images, text, tool-call pills, media,
 * grounding. Attached images load asynchronously through the MessageImageLoader into per-image
 * state. Generated images decode synchronously, once per media item, during composition.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.MediaKind
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageImage
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.model.ToolCallStatus
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * One chat message: the user's on the right on the accent tint, the assistant's on the left as
 * Markdown, tool rows as a compact caption. Attached images load through [imageLoader]; generated
 * images show inline and other generated media through [mediaPlayer] when one is given.
 */
@Composable
fun MessageBubble(
    message: AgentMessage,
    modifier: Modifier = Modifier,
    imageLoader: MessageImageLoader = ResidentImageLoader,
    mediaPlayer: GeneratedMediaPlayer? = null,
) {
    val colors = AiTheme.colors
    // Only the user role moves the bubble to the right and uses the accent tint. Assistant, tool
    // and system messages all sit on the left on the panel colour.
    val isUser = message.role == MessageRole.USER
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
    ) {
        val shape = RoundedCornerShape(12.dp)
        // Wide windows keep bubbles at most 720dp wide, so long text wraps instead of stretching
        // the full width.
        Column(
            Modifier
                .widthIn(max = 720.dp)
                .background(if (isUser) colors.accent.copy(alpha = 0.14f) else colors.panel, shape)
                .border(1.dp, colors.borderSubtle, shape)
                .padding(AiSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // Only tool and system messages get a small caption naming the role. A tool with no
            // name shows just "Tool · ".
            when (message.role) {
                MessageRole.TOOL -> Text(
                    "Tool · ${message.toolName.orEmpty()}",
                    style = AiTheme.type.overline,
                    color = colors.textTertiary,
                )
                MessageRole.SYSTEM -> Text("System", style = AiTheme.type.overline, color = colors.textTertiary)
                else -> Unit
            }
            if (message.images.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    message.images.forEach { MessageImageThumbnail(it, imageLoader) }
                }
            }
            // Blank content draws nothing, so a message that holds only tool calls or media has no
            // empty text row. SelectionContainer lets the user select and copy the text.
            if (message.content.isNotBlank()) {
                SelectionContainer {
                    when (message.role) {
                        MessageRole.ASSISTANT -> MarkdownText(message.content)
                        // Tool output is cut to the first TOOL_PREVIEW_CHARS characters. For
                        // example, a 5,000-character result shows only its first 2,000 characters.
                        MessageRole.TOOL -> Text(
                            message.content.take(TOOL_PREVIEW_CHARS),
                            style = AiTheme.type.codeSmall,
                            color = colors.textSecondary,
                        )
                        else -> Text(message.content, style = AiTheme.type.bodyRead, color = colors.textPrimary)
                    }
                }
            }
            // Each tool call becomes a pill whose colour follows its status. Failed and denied
            // share the danger colour, and executing and approved share the info colour. The label
            // uses the lowercased status name, e.g. "search · completed".
            message.toolCalls.forEach { call ->
                val status = when (call.status) {
                    ToolCallStatus.COMPLETED -> AiStatus.Success
                    ToolCallStatus.FAILED, ToolCallStatus.DENIED -> AiStatus.Danger
                    ToolCallStatus.EXECUTING, ToolCallStatus.APPROVED -> AiStatus.Info
                    ToolCallStatus.PENDING -> AiStatus.Warning
                }
                StatusPill(label = "${call.name} · ${call.status.name.lowercase()}", status = status)
            }
            message.generatedMedia.forEach { media ->
                val bitmap = remember(media) {
                    // Decoding happens once per media item and is kept across recompositions. Only
                    // image media with Base64 data is decoded, and everything else yields null.
                    if (media.kind == MediaKind.IMAGE) media.base64?.let(::generatedImageBitmap) else null
                }
                when {
                    // The first branch that fits wins. A decoded image shows inline. Without one,
                    // a play button appears only when a player was passed in. Otherwise a caption
                    // shows the URL, or the media type when there is no URL.
                    bitmap != null -> Image(bitmap, contentDescription = "Generated image", Modifier.widthIn(max = 480.dp))
                    mediaPlayer != null -> SecondaryButton(
                        text = "Play ${media.kind.name.lowercase()}",
                        onClick = { mediaPlayer.play(media) },
                        size = AiButtonSize.Sm,
                    )
                    else -> Text(media.url ?: media.mediaType, style = AiTheme.type.caption, color = colors.textTertiary)
                }
            }
            message.grounding?.let {
                Text(it.label(), style = AiTheme.type.caption, color = colors.textTertiary)
            }
        }
    }
}

/**
 * Shows a 96dp square thumbnail for one attached image. A placeholder label fills the square until
 * the loader returns a bitmap.
 */
@Composable
private fun MessageImageThumbnail(image: MessageImage, loader: MessageImageLoader) {
    // The state and the load are keyed on the image id, so a different image starts again from the
    // placeholder instead of showing the old bitmap.
    var bitmap by remember(image.id) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(image.id) {
        // A null result from the loader leaves the placeholder label in place.
        bitmap = loader.load(image)?.let(::messageImageThumbnailBitmap)
    }
    Box(
        Modifier.size(96.dp).background(AiTheme.colors.raised, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Copied into a local so the delegated state can be smart-cast to non-null.
        val b = bitmap
        if (b != null) {
            Image(b, contentDescription = "Attached image", Modifier.size(96.dp), contentScale = ContentScale.Crop)
        } else {
            Text("Image", style = AiTheme.type.caption, color = AiTheme.colors.textTertiary)
        }
    }
}

private const val TOOL_PREVIEW_CHARS = 2_000
