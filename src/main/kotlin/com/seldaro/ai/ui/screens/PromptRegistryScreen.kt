/*
 * Shows the prompts held by a PromptRegistry as summary counts, a search filter and a list of
 * expandable cards. PromptRegistryScreen reads the prompt list once and keeps the search text as
 * state. It filters by name or description and hands each remaining prompt to PromptCard. Each
 * card keeps its own expanded flag. On expanding, it asks the registry to render the prompt with
 * placeholder arguments. It then shows each message through RoleChip and highlightTemplate, which
 * calls findRoleMarker to find bracketed uppercase markers.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Input
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.seldaro.ai.mcp.McpPrompt
import com.seldaro.ai.mcp.PromptRegistry
import com.seldaro.ai.mcp.PromptResult
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SearchBar
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Prompt Registry screen: browse pre-built MCP prompts from [promptRegistry]
 * with a summary header and a filtered list of expandable prompt cards.
 */
@Composable
fun PromptRegistryScreen(
    promptRegistry: PromptRegistry,
    modifier: Modifier = Modifier,
) {
    // The list is read once, when the screen first enters composition, and is not read again on
    // recomposition; registry changes appear only after the screen leaves and re-enters
    // composition.
    val prompts = remember { promptRegistry.listPrompts() }
    var query by remember { mutableStateOf("") }
    // Recomputed only when the query or the list changes; a blank query, including one made only
    // of spaces, shows every prompt, and matching ignores case, so "Rev" matches a name such as
    // "code-review".
    val filteredPrompts = remember(query, prompts) {
        if (query.isBlank()) prompts
        else prompts.filter {
            it.name.contains(query, ignoreCase = true) ||
                it.description.contains(query, ignoreCase = true)
        }
    }
    Column(
        modifier = modifier.fillMaxSize().padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        PageHeader(
            title = "Prompt Registry",
            subtitle = "${prompts.size} pre-built prompts available. These provide " +
                "structured instructions for common developer tasks via the MCP prompts protocol.",
        )
        // The three cards each take weight 1f, so they split the row width equally; their numbers
        // always describe the whole list, not the filtered one.
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            PromptSummaryCard(
                label = "Total Prompts",
                value = prompts.size.toString(),
                icon = Icons.Default.Psychology,
                color = AiTheme.colors.accent,
                modifier = Modifier.weight(1f),
            )
            PromptSummaryCard(
                label = "Total Arguments",
                value = prompts.sumOf { it.arguments.size }.toString(),
                icon = Icons.AutoMirrored.Filled.Input,
                color = AiTheme.colors.info.fg,
                modifier = Modifier.weight(1f),
            )
            PromptSummaryCard(
                label = "Required Args",
                value = prompts.sumOf { p -> p.arguments.count { it.required } }.toString(),
                icon = Icons.Default.Star,
                color = AiTheme.colors.warning.fg,
                modifier = Modifier.weight(1f),
            )
        }
        SearchBar(
            query = query,
            onQueryChange = { query = it },
            placeholder = "Search prompts by name or description",
        )
        // Filtered count against total, e.g. "Showing 2 of 7" after a query matches two of seven
        // prompts.
        Text(
            text = "Showing ${filteredPrompts.size} of ${prompts.size}",
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
        SectionLabel(text = "All Prompts")
        // Weight 1f gives the list the height left under the header, cards and search bar, so only
        // the list scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // The empty state is emitted as a list item, so it scrolls with the list; it also
            // appears when the registry has no prompts, and then it quotes whatever the query
            // holds, even an empty string.
            if (filteredPrompts.isEmpty()) {
                item {
                    EmptyStateView(
                        icon = Icons.Default.SearchOff,
                        title = "No matching prompts",
                        description = "No prompts match \"$query\".",
                    )
                }
            }
            items(filteredPrompts) { prompt ->
                PromptCard(prompt = prompt, promptRegistry = promptRegistry)
            }
        }
    }
}

/** Compact stat card: small icon, mono numeric value, and a caption label. */
@Composable
private fun PromptSummaryCard(
    label: String,
    value: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier = Modifier,
) {
    PanelCard(
        modifier = modifier,
        contentPadding = PaddingValues(AiSpacing.md),
    ) {
        // The label doubles as the icon's content description, so accessibility services read the
        // same caption that is shown.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(16.dp),
            tint = color,
        )
        Spacer(Modifier.height(AiSpacing.xs))
        Text(
            text = value,
            style = AiTheme.type.numeric,
            color = color,
        )
        Text(
            text = label,
            style = AiTheme.type.caption,
            color = AiTheme.colors.textSecondary,
        )
    }
}

/**
 * Expandable card for one [prompt]: name, description, and argument count in
 * the header; the argument table and a live rendered template appear when
 * expanded. The template is rendered from its message sequence with
 * [PromptMessage.role] and the message content text per message.
 *
 * @param prompt the prompt to render.
 * @param promptRegistry registry used to render the sample prompt text on demand.
 */
@Composable
internal fun PromptCard(
    prompt: McpPrompt,
    promptRegistry: PromptRegistry,
) {
    // Per-card state that starts collapsed; it is local to this card, so expanding one card leaves
    // the others as they are.
    var expanded by remember { mutableStateOf(false) }
    // The whole card is the click target, and animateContentSize animates the height change when
    // the details below are added or removed.
    PanelCard(
        modifier = Modifier.fillMaxWidth().animateContentSize(),
        onClick = { expanded = !expanded },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Psychology,
                    contentDescription = "Prompt",
                    modifier = Modifier.size(20.dp),
                    tint = AiTheme.colors.accent,
                )
                Spacer(Modifier.width(AiSpacing.md - 2.dp))
                Text(
                    text = prompt.name,
                    style = AiTheme.type.code,
                    color = AiTheme.colors.textPrimary,
                    modifier = Modifier.weight(1f),
                )
                // The count and its trailing spacer are left out entirely for prompts with no
                // arguments, so the chevron sits right after the name.
                if (prompt.arguments.isNotEmpty()) {
                    Text(
                        text = "${prompt.arguments.size} args",
                        style = AiTheme.type.numeric,
                        color = AiTheme.colors.textSecondary,
                    )
                    Spacer(Modifier.width(AiSpacing.sm))
                }
                Icon(
                    imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (expanded) "Collapse prompt details" else "Expand prompt details",
                    modifier = Modifier.size(18.dp),
                    tint = AiTheme.colors.textTertiary,
                )
            }
            Text(
                text = prompt.description,
                style = AiTheme.type.caption,
                color = AiTheme.colors.textSecondary,
            )
            // Details are composed only while expanded, so the template request below is made only
            // after the first expand; collapsing drops it, and expanding again makes a new
            // request.
            if (expanded) {
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                if (prompt.arguments.isNotEmpty()) {
                    SectionLabel(text = "Arguments")
                    for (arg in prompt.arguments) {
                        Surface(
                            shape = RoundedCornerShape(AiRadius.sm),
                            color = AiTheme.colors.panelAlt,
                            border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Row(
                                modifier = Modifier.padding(AiSpacing.md - 2.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(
                                    text = arg.name,
                                    style = AiTheme.type.codeSmall,
                                    color = AiTheme.colors.accent,
                                )
                                // A red asterisk marks required arguments; optional ones show just
                                // the name and description.
                                if (arg.required) {
                                    Spacer(Modifier.width(AiSpacing.xs))
                                    Text(
                                        text = "*",
                                        style = AiTheme.type.bodyStrong,
                                        color = AiTheme.colors.danger.fg,
                                    )
                                }
                                Spacer(Modifier.width(AiSpacing.sm))
                                Text(
                                    text = arg.description,
                                    style = AiTheme.type.caption,
                                    color = AiTheme.colors.textSecondary,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                }
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                SectionLabel(text = "Prompt Template")
                // Each argument is mapped to a literal placeholder of its own name, e.g. argument
                // "language" becomes "{{language}}", so the rendered text shows where each value
                // would go and highlightTemplate can colour those spots.
                val sampleArgs = prompt.arguments.associate { it.name to "{{${it.name}}}" }
                // The state starts as null and is keyed on the prompt name; its coroutine stores
                // the registry's result once, and runs again only if the name changes.
                val promptResult by produceState<PromptResult?>(initialValue = null, prompt.name) {
                    value = promptRegistry.getPrompt(prompt.name, sampleArgs)
                }

                // The fallback applies only while the result is null, before the request finishes
                // or when the registry returns null; once a result exists, let returns Unit and
                // the fallback text is skipped.
                promptResult?.let { res ->
                    Surface(
                        shape = RoundedCornerShape(AiRadius.sm),
                        color = AiTheme.colors.panelAlt,
                        border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(
                            modifier = Modifier.padding(AiSpacing.md),
                            verticalArrangement = Arrangement.spacedBy(AiSpacing.md - 2.dp),
                        ) {
                            // Messages are shown in the order the result lists them, each as a
                            // role chip above its highlighted text.
                            for (msg in res.messages) {
                                Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                                    RoleChip(role = msg.role)
                                    Text(
                                        text = highlightTemplate(msg.content.text),
                                        style = AiTheme.type.code,
                                        color = AiTheme.colors.textPrimary,
                                    )
                                }
                            }
                        }
                    }
                } ?: Text(
                    text = "Template not available",
                    style = AiTheme.type.caption,
                    color = AiTheme.colors.textSecondary,
                )
            }
        }
    }
}

/** Status chip coloring the message [role]: system=warn, user=info, assistant=ok, other=neutral. */
@Composable
private fun RoleChip(role: String) {
    // The role is lowercased before matching, so "System" and "SYSTEM" both map to Warning; any
    // unknown role falls to Neutral, and the chip always shows the role uppercased.
    val status = when (role.lowercase()) {
        "system" -> AiStatus.Warning
        "user" -> AiStatus.Info
        "assistant" -> AiStatus.Success
        else -> AiStatus.Neutral
    }
    StatusPill(label = role.uppercase(), status = status)
}

/**
 * Highlights template syntax in [text]: `{{placeholder}}` tokens get an info
 * bold style and `[ROLE]` markers an accent bold style; everything else is
 * appended as plain text.
 */
@Composable
private fun highlightTemplate(text: String): AnnotatedString {
    // The two colours are read once, before the builder runs, and reused for every highlighted
    // span.
    val placeholderColor = AiTheme.colors.info.fg
    val roleMarkerColor = AiTheme.colors.accent
    return buildAnnotatedString {
        // i marks the start of text not yet appended; every branch either moves it forward or
        // breaks, so the loop ends.
        var i = 0
        while (i < text.length) {
            val placeholderStart = text.indexOf("{{", i)
            val roleOpen = findRoleMarker(text, i)
            // Picks whichever token starts first, a "{{" or a role marker, e.g. in "[SYSTEM]
            // {{x}}" the marker at 0 wins over the braces at 9.
            val next = when {
                placeholderStart == -1 && roleOpen == -1 -> -1
                placeholderStart == -1 -> roleOpen
                roleOpen == -1 -> placeholderStart
                else -> minOf(placeholderStart, roleOpen)
            }
            // No tokens remain, so the rest of the text is appended plain and the loop stops.
            if (next == -1) {
                append(text.substring(i))
                break
            }
            // Plain text between the cursor and the token is appended first, which keeps the
            // original text order.
            if (next > i) append(text.substring(i, next))
            // A "{{" and a "[" can never start at the same index, so equality with
            // placeholderStart means the placeholder branch was chosen.
            if (next == placeholderStart) {
                // The search for "}}" starts after the opening braces. For "Review {{code}} now",
                // next is 7 and end is 13, so "{{code}}" is styled and i becomes 15. The loop then
                // appends " now".
                val end = text.indexOf("}}", next + 2)
                // An unclosed "{{" is not highlighted; everything from it to the end goes out
                // plain, and later tokens are not styled.
                if (end == -1) {
                    append(text.substring(next))
                    break
                }
                withStyle(SpanStyle(color = placeholderColor, fontWeight = FontWeight.Bold)) {
                    append(text.substring(next, end + 2))
                }
                i = end + 2
            } else {
                // findRoleMarker already confirmed a closing bracket after this "[", so this finds
                // that same "]".
                val end = text.indexOf(']', next + 1)
                if (end == -1) {
                    append(text.substring(next))
                    break
                }
                withStyle(SpanStyle(color = roleMarkerColor, fontWeight = FontWeight.Bold)) {
                    append(text.substring(next, end + 1))
                }
                // The cursor moves past the "]", so the marker's text is appended exactly once.
                i = end + 1
            }
        }
    }
}

/**
 * Finds the next `[ROLE]` marker at or after [from]: a `[`...`]` pair whose
 * bracketed content is an uppercase word (e.g. `[SYSTEM]`, `[ASSISTANT]`).
 * Returns the index of the `[`, or -1 if none exists.
 */
private fun findRoleMarker(text: String, from: Int): Int {
    // Scans bracket pairs from left to right, starting at from, until one qualifies or no "[" or
    // "]" is left.
    var index = from
    while (index < text.length) {
        val open = text.indexOf('[', index)
        if (open == -1) return -1
        val close = text.indexOf(']', open + 1)
        // With no "]" after this "[", no later "[" can have one either, so the search gives up.
        if (close == -1) return -1
        val body = text.substring(open + 1, close)
        // The body must be non-empty and made only of uppercase letters or underscores, with at
        // least one letter. "[USER_INPUT]" passes. "[_]", "[x]", "[A1]" and "[]" fail.
        if (body.isNotEmpty() && body.all { it.isUpperCase() || it == '_' } && body.any { it.isLetter() }) {
            return open
        }
        // A failed pair is skipped whole, so in "[note] [USER]" the scan resumes after the first
        // "]" and returns the index of "[USER]".
        index = close + 1
    }
    return -1
}
