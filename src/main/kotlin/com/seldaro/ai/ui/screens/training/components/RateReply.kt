/*
 * Shows a feedback row under one chat reply: the user can mark it good or bad, or open a dialog to
 * write a corrected reply, and each choice goes to the training controller as a model test sample.
 * Three remembered states track the saved verdict, the last error text and whether the correction
 * dialog is open. Every choice goes through the local record function, which launches on the
 * composition's coroutine scope. Success swaps the buttons for a confirmation caption; failure
 * keeps the buttons and adds a danger caption.
 */
package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.Verdict
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.failureOf
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Per-reply feedback on a chat answer: rate it good or bad, or submit a corrected reply.
 */
@Composable
fun RateReply(
    messageId: String,
    modelId: String,
    prompt: List<PromptMessage>,
    output: String,
    controller: TrainingController,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Keying on messageId resets all three states when this composable is shown for a different
    // message.
    val saved = remember(messageId) { mutableStateOf<Verdict?>(null) }
    val error = remember(messageId) { mutableStateOf<String?>(null) }
    val correcting = remember(messageId) { mutableStateOf(false) }

    fun record(verdict: Verdict, correction: String?) {
        scope.launch {
            try {
                // Blank corrections collapse to null, so "  fixed  " is stored as "fixed" and "
                // " as no correction.
                val cleaned = correction?.trim()?.takeIf { it.isNotEmpty() }
                controller.recordFeedback(
                    ModelTestSample(
                        modelId = modelId,
                        prompt = prompt,
                        output = output,
                        verdict = verdict,
                        correction = cleaned,
                    ),
                )
                // The verdict is stored only after recordFeedback returns without throwing, and it
                // clears any earlier error.
                saved.value = verdict
                error.value = null
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving composition stops the launch instead of
                // being reported as a save failure.
                throw e
            } catch (e: Exception) {
                // Null parts are dropped before joining, so a message "Timeout" with no hint shows
                // just "Timeout".
                error.value = failureOf(e).let { listOfNotNull(it.message, it.hint).joinToString(" — ") }
            }
        }
    }

    Row(
        modifier = modifier.testTag("ai.training.rateReply.$messageId"),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val rated = saved.value
        // A saved verdict is checked first, so once rated the row never shows buttons again for
        // this message; with no prompt, no buttons appear at all.
        when {
            rated != null -> Caption(
                "Rated ${rated.wire} for $modelId — it can become training data via Retrain from here.",
            )

            prompt.isEmpty() -> Caption("This reply has no prompt before it, so it cannot be rated.")

            else -> {
                Caption("Rate this reply")
                GhostButton(
                    "Good",
                    { record(Verdict.GOOD, correction = null) },
                    leadingIcon = Icons.Default.ThumbUp,
                    size = AiButtonSize.Compact,
                )
                GhostButton(
                    "Bad",
                    { record(Verdict.BAD, correction = null) },
                    leadingIcon = Icons.Default.ThumbDown,
                    size = AiButtonSize.Compact,
                )
                GhostButton(
                    "Correct…",
                    { correcting.value = true },
                    leadingIcon = Icons.Default.Edit,
                    size = AiButtonSize.Compact,
                )
            }
        }
        // The error caption sits after whichever branch is shown, so a failed save keeps the
        // buttons usable for a retry.
        error.value?.let { Caption(it, tone = AiStatus.Danger) }
    }

    // The dialog is placed outside the Row; saving closes it before the record call is launched.
    if (correcting.value) {
        CorrectionDialog(
            original = output,
            onDismiss = { correcting.value = false },
            onSave = { corrected ->
                correcting.value = false
                // A correction is recorded with a BAD verdict.
                record(Verdict.BAD, corrected)
            },
        )
    }
}
