package com.seldaro.ai.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.seldaro.ai.ui.theme.AiMotion
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * PageHeader — page title row with an optional [badge] next to the title,
 * an optional [subtitle] below it and optional right-aligned [actions].
 *
 * @param title Page title.
 * @param modifier External modifiers.
 * @param subtitle Optional secondary line under the title.
 * @param badge Optional content shown right after the title.
 * @param actions Optional right-aligned content (e.g. action buttons).
 */
@Composable
public fun PageHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    badge: (@Composable () -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = AiSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Title and subtitle sit half of `AiSpacing.xs` apart, tighter than any named spacing
        // step.
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs / 2)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                Text(
                    text = title,
                    style = AiTheme.type.title,
                    color = AiTheme.colors.textPrimary,
                )
                badge?.invoke()
            }
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
        }
        // The weighted spacer pushes `actions` to the right edge. It is laid out even when there
        // are no actions, which leaves an empty gap.
        Spacer(modifier = Modifier.weight(1f))
        if (actions != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                content = actions,
            )
        }
    }
}

/**
 * PanelCard — the universal container. Variants:
 *  - title + content (with optional [titleTrailing] actions),
 *  - footer + content (optional footer strip at the bottom),
 *  - interactive (tap target with subtle scale + focus ring),
 *  - read-only (no click handler — no scale, no focus ring).
 *
 * Borders, not heavy shadows. When [onClick] is provided, the
 * card scales to 0.985 on press and shows a focus ring when
 * focused. Non-interactive cards leave both off.
 *
 * @param modifier External modifiers (e.g. `fillMaxWidth()`, `weight(1f)`).
 * @param title Optional header title. Renders on the left of a header row.
 * @param titleTrailing Optional right-aligned header content (e.g. an action
 *   button).
 * @param footer Optional footer slot. When provided, a [HorizontalDivider]
 *   separates content from the footer area (which sits on the same panel).
 * @param contentPadding Inner padding around the header and [content].
 *   Default `AiSpacing.lg`.
 * @param onClick Optional tap handler. When non-null, the card is interactive
 *   (role=Button, scale on press, focus ring on focus).
 * @param content Card body (ColumnScope).
 * @sample
 *   PanelCard(title = "Connection") {
 *     KeyValueRow("Host", "api.example.com")
 *     KeyValueRow("uptime", "99.99%")
 *   }
 */
@Composable
public fun PanelCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    titleTrailing: @Composable (RowScope.() -> Unit)? = null,
    footer: @Composable (RowScope.() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(AiSpacing.lg),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = AiTheme.colors
    // This one shape is shared by the clip, the focus ring and the Surface, so all three outlines
    // follow the same rounded corners.
    val shape = RoundedCornerShape(AiRadius.md)

    // Interactivity — scale on press, focus ring on focus. Only
    // applied when onClick != null. Non-interactive cards
    // leave the scale + ring off so they behave as static containers.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val focused by interaction.collectIsFocusedAsState()
    // The card shrinks to 0.985 while pressed and springs back to 1 over 120 ms. The `onClick`
    // check pins read-only cards at exactly 1.
    val scale by animateFloatAsState(
        targetValue = if (onClick != null && pressed) 0.985f else 1f,
        animationSpec = tween(120, easing = AiMotion.easing),
        label = "panelCardPressScale",
    )
    // The ring is twice the hairline width so it stands out against the Surface's own hairline
    // border. It also needs `onClick`, so read-only cards never show it.
    val focusBorderModifier = if (focused && onClick != null) {
        Modifier.border(BorderStroke(AiRadius.hairline * 2, colors.borderFocus), shape)
    } else {
        Modifier
    }
    // With no handler the card gets no clickable at all, so it is not announced as a Button and
    // cannot take focus through this source.
    val clickableModifier = if (onClick != null) {
        Modifier.clickable(
            interactionSource = interaction,
            indication = LocalIndication.current,
            role = Role.Button,
            onClick = onClick,
        )
    } else {
        Modifier
    }

    // The modifier order matters here. Scaling comes first so the whole card, border included,
    // shrinks as one piece. The clip comes before clickable so the press indication stays inside
    // the rounded corners instead of filling the square bounds.
    Surface(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(shape)
            .then(focusBorderModifier)
            .then(clickableModifier),
        shape = shape,
        color = colors.panel,
        border = BorderStroke(AiRadius.hairline, colors.border),
    ) {
        Column {
            // Padding wraps only the header and body. The footer sits outside it so its divider
            // and `panelAlt` background reach both card edges.
            Column(modifier = Modifier.padding(contentPadding)) {
                if (title != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = AiSpacing.md),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = title,
                            color = colors.textPrimary,
                            style = AiTheme.type.heading,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        if (titleTrailing != null) {
                            // The spacer is added only when trailing content exists. It pushes
                            // that content to the right edge of the header row.
                            Spacer(modifier = Modifier.weight(1f))
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                            ) {
                                titleTrailing()
                            }
                        }
                    }
                }
                content()
            }

            if (footer != null) {
                HorizontalDivider(color = colors.borderSubtle)
                // The footer uses its own fixed padding (lg horizontal, sm vertical) and does not
                // follow `contentPadding`.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.panelAlt)
                        .padding(
                            horizontal = AiSpacing.lg,
                            vertical = AiSpacing.sm,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    footer()
                }
            }
        }
    }
}

/**
 * SectionLabel — UPPERCASE section header with optional trailing actions /
 * counts. The go-to divider when stacking [PanelCard]s inside a page.
 *
 * @param text Section label. Displayed UPPERCASE.
 * @param modifier External modifiers.
 * @param trailing Optional right-aligned content (e.g. count chip, action).
 * @sample
 *   SectionLabel("Endpoints", trailing = { Text("3 active") })
 */
@Composable
public fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = text.uppercase(),
            color = AiTheme.colors.textTertiary,
            style = AiTheme.type.overline,
        )
        if (trailing != null) {
            // The spacer appears only with `trailing`, so a bare label keeps its natural width on
            // the left.
            Spacer(modifier = Modifier.weight(1f))
            trailing()
        }
    }
}

/**
 * KeyValueRow — two-column label/value row inside a [PanelCard]. Optionally
 * renders the value in a monospace font and/or adds a copy-to-clipboard icon
 * button at the far right.
 *
 * @param key Label, displayed muted.
 * @param value Value text. Long values ellipsize so the row never grows
 *   beyond the panel width.
 * @param modifier External modifiers.
 * @param mono When `true`, render [value] in the `code` style.
 * @param copyable When `true`, append a themed [CopyValueIconButton] that
 *   copies [value] to the clipboard.
 * @param valueColor Override for the value text colour (defaults to primary).
 * @sample
 *   PanelCard {
 *     KeyValueRow(
 *       key = "token",
 *       value = "tvr_xxxxxxxxxxxxxxxxxxxx4321",
 *       mono = true,
 *       copyable = true,
 *     )
 *   }
 */
@Composable
public fun KeyValueRow(
    key: String,
    value: String,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
    copyable: Boolean = false,
    valueColor: Color = Color.Unspecified,
) {
    val colors = AiTheme.colors

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = AiSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = key,
            color = colors.textSecondary,
            style = AiTheme.type.body,
        )

        // The spacer pushes the value to the right edge, with the key left-aligned. Only the value
        // is limited to one ellipsized line.
        Spacer(modifier = Modifier.weight(1f))

        val valueTextStyle = if (mono) AiTheme.type.code else AiTheme.type.body
        Text(
            text = value,
            color = if (valueColor == Color.Unspecified) colors.textPrimary else valueColor,
            style = valueTextStyle,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        if (copyable) {
            Spacer(modifier = Modifier.width(AiSpacing.xs))
            // The button receives the full `value` string, not the ellipsized text shown in the
            // row.
            CopyValueIconButton(value = value)
        }
    }
}
