/*
 * Renders settings rows for a provider: one with an editable, masked secret field plus Save and
 * optional Test actions, and one read-only row that only reports sign-in state. The editable row
 * does not own the key. The caller supplies the text, status, last-save time and test result, and
 * receives edits and clicks through callbacks. The row keeps only local view state: whether the
 * field is masked, whether the tail preview is shown, and a short-lived save confirmation. Changes
 * to the status drive both the pill beside the title and a timed "Saved" caption, while spacing,
 * colours and type come from the shared theme objects.
 */
package com.seldaro.ai.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.RemoveRedEye
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.ApiKeyStatus
import com.seldaro.ai.viewmodel.TestResult
import kotlinx.coroutines.delay
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * The caller must feed edits back through key: typing calls onKeyChange, and the field only shows
 * what is passed back in. status defaults to UNKNOWN, which shows no pill. A null onTest hides the
 * Test button, lastSavedAt is in epoch milliseconds and null hides the saved-time line, and a null
 * testResult shows nothing below the field.
 */
@Composable
fun ApiKeyRow(
    spec: ProviderSpec,
    key: String,
    onKeyChange: (String) -> Unit,
    onSave: () -> Unit,
    status: ApiKeyStatus = ApiKeyStatus.UNKNOWN,
    onTest: (() -> Unit)? = null,
    lastSavedAt: Long? = null,
    testResult: TestResult? = null,
) {
    // Controls full unmasking of the field. remember keeps it across recompositions, but it resets
    // to masked when the row leaves composition.
    var passwordVisible by remember { mutableStateOf(false) }
    // Independent of passwordVisible, so the tail preview can show while the field itself stays
    // masked.
    var peekLast8 by remember { mutableStateOf(false) }
    // Written only by the effect below, and read to show the "Saved" caption next to the title.
    var saveJustSucceeded by remember { mutableStateOf(false) }

    // Surface a transient "Saved" indicator when status becomes VALID.
    LaunchedEffect(status) {
        // The effect is keyed on status, so it restarts only when status changes. A status that
        // stays VALID across recompositions does not show the caption again.
        if (status == ApiKeyStatus.VALID) {
            saveJustSucceeded = true
            // Keeps the caption up for two seconds. The delay suspends the effect's coroutine and
            // does not block composition.
            delay(2000)
            saveJustSucceeded = false
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // Decorative, so it has no content description because the title text already names the
        // provider. The tint is looked up from the spec's id.
        Icon(
            imageVector = spec.icon,
            contentDescription = null,
            modifier = Modifier
                .size(24.dp)
                .padding(top = AiSpacing.xs),
            tint = AiPalette.provider(spec.id),
        )

        // weight(1f) gives this column all the width left after the icon and the spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // Title row with status pill + transient save indicator.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                Text(
                    text = spec.displayName,
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.bodyStrong,
                )
                // Every ApiKeyStatus value has a branch, so the when stays exhaustive, and a new
                // status value needs its own branch here.
                when (status) {
                    ApiKeyStatus.VALID -> StatusPill("Valid", AiStatus.Success)
                    ApiKeyStatus.INVALID -> StatusPill("Invalid", AiStatus.Danger)
                    ApiKeyStatus.CHECKING -> StatusPill("Validating…", AiStatus.Info, pulse = true)
                    ApiKeyStatus.UNKNOWN -> Unit
                }
                if (saveJustSucceeded) {
                    Text(
                        text = "Saved",
                        color = AiTheme.colors.success.fg,
                        style = AiTheme.type.caption,
                    )
                }
            }

            // Key input + actions row.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // The value is exactly the key parameter. Masking is purely visual, so onKeyChange
                // still receives the real characters.
                OutlinedTextField(
                    value = key,
                    onValueChange = onKeyChange,
                    placeholder = {
                        Text(
                            text = spec.placeholder,
                            color = AiTheme.colors.textTertiary,
                            style = AiTheme.type.body,
                        )
                    },
                    modifier = Modifier.weight(1f),
                    visualTransformation =
                        if (passwordVisible) VisualTransformation.None
                        else PasswordVisualTransformation(),
                    singleLine = true,
                    trailingIcon = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Peek-last-8 toggle.
                            if (key.isNotEmpty()) {
                                // Shown only when there is text, because an empty key has no tail
                                // to preview. A tap only flips local state, which the preview
                                // block further down reads.
                                IconButton(
                                    onClick = { peekLast8 = !peekLast8 },
                                    modifier = Modifier.size(28.dp),
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.RemoveRedEye,
                                        contentDescription = if (peekLast8) "Hide peek" else "Peek last 8 characters",
                                        modifier = Modifier.size(16.dp),
                                        tint = AiTheme.colors.textSecondary,
                                    )
                                }
                            }
                            // Reveal toggle.
                            IconButton(
                                onClick = { passwordVisible = !passwordVisible },
                                modifier = Modifier.size(28.dp),
                            ) {
                                // The icon shows what a tap will do: a crossed-out eye while the
                                // key is visible and an open eye while it is masked.
                                Icon(
                                    imageVector = if (passwordVisible) Icons.Default.VisibilityOff
                                    else Icons.Default.Visibility,
                                    contentDescription = if (passwordVisible) "Hide key" else "Show key",
                                    modifier = Modifier.size(16.dp),
                                    tint = AiTheme.colors.textSecondary,
                                )
                            }
                        }
                    },
                    textStyle = AiTheme.type.body,
                )
                // Always enabled, even for an empty key. What saving does is left entirely to
                // onSave.
                SecondaryButton(text = "Save", onClick = onSave, size = AiButtonSize.Compact)
                if (onTest != null) {
                    // Disabled for blank keys, including ones made only of spaces, and while
                    // status is CHECKING, so a test cannot start in the middle of a validation.
                    GhostButton(
                        text = "Test",
                        onClick = onTest,
                        size = AiButtonSize.Compact,
                        enabled = key.isNotBlank() && status != ApiKeyStatus.CHECKING,
                    )
                }
            }

            // Optional monospace preview of the key's last 8 characters.
            if (peekLast8 && key.isNotEmpty()) {
                // A key of 8 or more characters shows its last 8. A shorter key such as "abc"
                // shows whole, as "Last 8: …abc".
                val tail = if (key.length >= 8) key.takeLast(8) else key
                Text(
                    text = "Last 8: …$tail",
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.codeSmall,
                )
            }

            // Last-saved indicator.
            if (lastSavedAt != null) {
                // The time is read during composition, so the label reflects the moment this row
                // last recomposed.
                val nowMs = Clock.System.now().toEpochMilliseconds()
                val deltaMs = nowMs - lastSavedAt
                // For example, a delta of 150_000 ms divided by 60_000 with integer division gives
                // 2, so the label is "Saved 2m ago". Anything under a minute, including a negative
                // delta when the clock is behind the saved time, gives "a few moments ago". An
                // hour or more prints the saved instant in ISO-8601 UTC form.
                val label = when {
                    deltaMs < 60_000L -> "Saved a few moments ago"
                    deltaMs < 3_600_000L -> "Saved ${deltaMs / 60_000}m ago"
                    else -> "Saved at ${Instant.fromEpochMilliseconds(lastSavedAt)}"
                }
                Text(
                    text = label,
                    color = AiTheme.colors.textTertiary,
                    style = AiTheme.type.caption,
                )
            }

            // Test result inline.
            when (val r = testResult) {
                // Binding testResult to r lets the Failure branch smart-cast and read its reason.
                // Success shows a fixed pill, and null shows nothing.
                null -> Unit
                is TestResult.Success -> StatusPill(
                    "Connection OK",
                    AiStatus.Success,
                )
                is TestResult.Failure -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                ) {
                    Icon(
                        imageVector = Icons.Default.Error,
                        contentDescription = "Connection failed",
                        modifier = Modifier.size(14.dp),
                        tint = AiTheme.colors.danger.fg,
                    )
                    // Shows the failure reason exactly as given, in the danger colour next to the
                    // error icon.
                    Text(
                        text = r.reason,
                        color = AiTheme.colors.danger.fg,
                        style = AiTheme.type.caption,
                    )
                }
            }
        }
    }
}

/**
 * Read-only row for subscription-only providers — shows a sign-in status pill
 * instead of an API key field.
 *
 * @param name Provider display name.
 * @param icon Material icon.
 * @param iconColor Tint colour.
 * @param signedIn Whether the user is currently signed in.
 */
@Composable
fun SubscriptionProviderRow(
    name: String,
    icon: ImageVector,
    iconColor: Color,
    signedIn: Boolean,
) {
    // Follows the same layout as ApiKeyRow: an icon, then a weighted column. This row uses md
    // vertical padding instead of sm, and the icon has no top inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = iconColor,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                Text(
                    text = name,
                    color = AiTheme.colors.textPrimary,
                    style = AiTheme.type.bodyStrong,
                )
                // The pill appears only when signed in. The signed-out state is shown by the
                // caption text below, with no pill.
                if (signedIn) {
                    StatusPill(label = "Signed in", status = AiStatus.Success)
                }
            }
            // The caption is always shown and switches between a signed-in notice and instructions
            // to sign in on the account screen. The row offers no input or callback in either
            // state.
            Text(
                text = if (signedIn) {
                    "Signed in via Brightloom • Subscription required for this provider."
                } else {
                    "Sign in via the Brightloom account screen to use this provider — no separate API key needed."
                },
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
    }
}
