package com.seldaro.ai.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.seldaro.ai.model.MessageImage

/**
 * Keyboard handler installed on the input field.
 *
 * Handles:
 *  - **Enter** (plain, not Shift) — send when there is text or an attached
 *    image and sending is allowed. The key is consumed either way.
 *    Shift+Enter is left alone.
 *  - **Ctrl/Cmd+V** — delegated to [onPasteImage] when images can be
 *    attached; its result decides whether the key is consumed.
 *
 * Returns whether the key event was consumed.
 */
internal class AgentChatInputKeyHandler(
    private val value: String,
    private val attachedImages: List<MessageImage>,
    private val canSendNow: Boolean,
    private val isProcessing: Boolean,
    private val send: (String) -> Unit,
    private val canPasteImages: Boolean,
    private val onPasteImage: () -> Boolean,
) : (KeyEvent) -> Boolean {
    /**
     * Only key-down counts, so releasing V never triggers a second paste.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val keyDown = event.type == KeyEventType.KeyDown
        val isPaste = keyDown &&
            event.key == Key.V &&
            (event.isMetaPressed || event.isCtrlPressed)
        return when {
            // Since plain Enter is consumed here, it never reaches the field as a newline.
            keyDown && event.key == Key.Enter && !event.isShiftPressed -> {
                val trimmed = value.trim()
                if ((trimmed.isNotEmpty() || attachedImages.isNotEmpty()) && canSendNow && !isProcessing) {
                    // Sends the trimmed text, e.g. "  hi \n" becomes "hi". With only images
                    // attached, this is an empty string.
                    send(trimmed)
                }
                true
            }
            // With image paste off, Ctrl/Cmd+V returns false and is left to the field.
            isPaste && canPasteImages -> onPasteImage()
            else -> false
        }
    }
}
