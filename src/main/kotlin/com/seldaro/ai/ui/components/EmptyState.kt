/*
 * Two themed building blocks for list screens: a centred placeholder for when there is nothing to
 * show, and a search field. Both take their colours, type styles and shapes from AiTheme and its
 * spacing and radius tokens, and neither keeps state of its own. SearchBar is fully controlled: it
 * shows only the query its caller passes in, and it hands every edit back through onQueryChange.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** Centered empty state: an optional icon, a title, an optional description and an optional action. */
@Composable
fun EmptyStateView(
    title: String,
    description: String? = null,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    // Fills the whole space so that the centred vertical arrangement can place the children
    // together, as one group, in the middle.
    Column(
        modifier = modifier.fillMaxSize().padding(AiSpacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm, Alignment.CenterVertically),
    ) {
        // The icon is decorative, so it has no content description and screen readers skip it.
        if (icon != null) Icon(icon, null, modifier = Modifier.size(32.dp), tint = AiTheme.colors.textTertiary)
        Text(title, style = AiTheme.type.heading, color = AiTheme.colors.textPrimary, textAlign = TextAlign.Center)
        // Whenever description is null, nothing stands in its place, so the spacing closes up
        // between the title and the action.
        if (description != null) {
            Text(description, style = AiTheme.type.body, color = AiTheme.colors.textSecondary, textAlign = TextAlign.Center)
        }
        // The action slot draws last, under the text, and only when one is given.
        action?.invoke()
    }
}

/** Single-line search field with a leading search icon. */
@Composable
fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Search",
) {
    // The field shows exactly the query it is handed. Typed text therefore appears only after the
    // caller stores the value it receives from onQueryChange and passes that value back in.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = AiTheme.type.body.copy(color = AiTheme.colors.textPrimary),
        placeholder = { Text(placeholder, style = AiTheme.type.body, color = AiTheme.colors.textTertiary) },
        leadingIcon = { Icon(Icons.Default.Search, null, modifier = Modifier.size(16.dp), tint = AiTheme.colors.textTertiary) },
        shape = RoundedCornerShape(AiRadius.md),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = AiTheme.colors.borderFocus,
            unfocusedBorderColor = AiTheme.colors.border,
        ),
    )
}
