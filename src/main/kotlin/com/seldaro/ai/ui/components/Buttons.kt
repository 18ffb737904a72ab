package com.seldaro.ai.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiMotion
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Button primitive set.
 *
 * All four variants share a hand-rolled [AiButtonCore] with the same motion
 * contract: a 120 ms press scale to 0.98, hover wash, and a double-hairline
 * focus ring. The core uses a single [MutableInteractionSource] that feeds
 * hover, press and focus state.
 *
 * Colors:
 *  - The only container gradient is [brandGradient] on [PrimaryButton].
 *  - The accent hover wash is translucent WHITE, not the accent token itself.
 *
 * While loading, the spinner takes the place of the leading icon.
 */

/**
 * Primary: solid `accent` fill, `onAccent` label. Hover adds an 8 % white
 * wash, press scales 0.98. [brandGradient] swaps the solid fill for the brand
 * gradient (`AiGradients.brand()`); the label stays `onAccent`.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: ImageVector? = null,
    size: AiButtonSize = AiButtonSize.Default,
    brandGradient: Boolean = false,
) {
    // With brandGradient, the core paints AiGradients.brand() and ignores container, so
    // Transparent here is never drawn.
    val colors = AiTheme.colors
    AiButtonCore(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        loading = loading,
        icon = leadingIcon,
        size = size,
        container = if (brandGradient) Color.Transparent else colors.accent,
        content = colors.onAccent,
        border = null,
        // White prelight, independent of the accent.
        hoverWash = Color.White.copy(alpha = 0.08f),
        gradient = brandGradient,
    )
}

/**
 * Secondary: `panel` fill, hairline `border` edge, `textPrimary` label.
 */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: ImageVector? = null,
    size: AiButtonSize = AiButtonSize.Default,
) {
    val colors = AiTheme.colors
    AiButtonCore(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        loading = loading,
        icon = leadingIcon,
        size = size,
        container = colors.panel,
        content = colors.textPrimary,
        border = BorderStroke(AiRadius.hairline, colors.border),
        // Hover: single-step surface lift (hover token).
        hoverWash = colors.hover,
    )
}

/**
 * Ghost: transparent fill, `textSecondary` label, hover wash.
 */
@Composable
fun GhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: ImageVector? = null,
    size: AiButtonSize = AiButtonSize.Default,
) {
    val colors = AiTheme.colors
    AiButtonCore(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        loading = loading,
        icon = leadingIcon,
        size = size,
        container = Color.Transparent,
        content = colors.textSecondary,
        border = null,
        // Ghost hover reads the `hover` token.
        hoverWash = colors.hover,
    )
}

/**
 * Danger: `danger.bg` fill, `danger.fg` label, `danger.border` edge.
 * For destructive actions.
 */
@Composable
fun DangerButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: ImageVector? = null,
    size: AiButtonSize = AiButtonSize.Default,
) {
    // The hover wash is an 8 % tint of the danger foreground, drawn over danger.bg and its border.
    val colors = AiTheme.colors
    AiButtonCore(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        loading = loading,
        icon = leadingIcon,
        size = size,
        container = colors.danger.bg,
        content = colors.danger.fg,
        border = BorderStroke(AiRadius.hairline, colors.danger.border),
        // Translucent tint of the danger foreground.
        hoverWash = colors.danger.fg.copy(alpha = 0.08f),
    )
}

/**
 * Shared core: height, horizontal padding, label/icon row, press
 * scale, container fill, optional border, hover wash, and focus ring — all
 * driven by one MutableInteractionSource. [hoverWash] is a translucent color
 * layered over [container].
 */
@Composable
private fun AiButtonCore(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    loading: Boolean,
    icon: ImageVector?,
    size: AiButtonSize,
    container: Color,
    content: Color,
    border: BorderStroke?,
    hoverWash: Color,
    gradient: Boolean = false,
) {
    // The colors are read here only for the focus ring; each variant passes every other color in.
    val colors = AiTheme.colors
    // The source is remembered so hover, press and focus survive recomposition. The same instance
    // must go to clickable below, or the three collected states never change.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    val focused by interaction.collectIsFocusedAsState()
    // Disabled and loading both block activation.
    val clickable = enabled && !loading

    // One shape is shared by the clip, both fills, the border and the ring so their edges line up.
    val shape = RoundedCornerShape(AiRadius.sm)
    // 120 ms press scale.
    val scale by animateFloatAsState(
        targetValue = if (pressed && clickable) 0.98f else 1f,
        animationSpec = tween(120, easing = AiMotion.easing),
        label = "aiButtonPressScale",
    )

    // Never shorter than Compose's minimum interactive component size.
    val height = maxOf(size.height, LocalMinimumInteractiveComponentSize.current)

    // Modifier order sets the drawing order, lowest first: container or gradient, then border,
    // hover wash and focus ring. heightIn sets only a minimum, so taller content can still grow
    // the button. If size.height is below the platform minimum, the minimum wins.
    Row(
        modifier = modifier
            .heightIn(min = height)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            // Disabled renders at 45 % opacity, fill and border included; loading stays full-strength.
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .then(
                if (gradient) Modifier.background(AiGradients.brand(), shape)
                else Modifier.background(container, shape),
            )
            .then(if (border != null) Modifier.border(border, shape) else Modifier)
            .then(if (hovered && clickable) Modifier.background(hoverWash, shape) else Modifier)
            // Double-hairline `borderFocus` ring on keyboard focus.
            .then(
                if (focused && clickable) {
                    // The ring is applied after the fill, border and hover wash, so it draws on
                    // top of them. At twice the hairline width it stays visible over the border.
                    // For example, a 1 dp hairline gives a 2 dp ring.
                    Modifier.border(
                        BorderStroke(AiRadius.hairline * 2, colors.borderFocus),
                        shape,
                    )
                } else {
                    Modifier
                },
            )
            // No indication: the surface shift + ring carry feedback.
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = clickable,
                role = Role.Button,
                onClick = onClick,
            ).semantics {
                // This also marks loading as disabled, even though the alpha above keeps loading
                // at full opacity.
                if (!clickable) disabled()
            }
            .padding(PaddingValues(horizontal = size.hPad)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        // Loading swaps the spinner in place of the leading icon.
        if (loading) {
            // The spinner appears whenever loading is true, even with no icon. Its 14 dp plus the
            // 6 dp row spacing keeps the label close to where it sits beside the 15 dp icon.
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = content,
                strokeWidth = 1.5.dp,
            )
        } else if (icon != null) {
            // The icon has no content description because the label next to it names the button.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = content,
            )
        }
        // The label is limited to one line, so long text is cut off rather than growing the
        // button's height.
        Text(
            text = text,
            color = content,
            maxLines = 1,
            style = if (size == AiButtonSize.Compact) {
                // Only Compact takes its style from MaterialTheme. Every other size uses AiTheme's
                // bodyStrong.
                MaterialTheme.typography.labelMedium
            } else {
                AiTheme.type.bodyStrong
            },
        )
    }
}
