/*
 * Draws the dashboard's top card in one of two forms. ProjectHero shows the active project with a
 * gradient surface, a Search and an Ask AI button, and four stat tiles built by HeroStat.
 * NoProjectHero is the empty-state welcome card: a pitch sentence that names up to three AI
 * providers, an import button and a three-step checklist built by OnboardStep. Neither function
 * keeps state of its own. All data arrives as parameters, and every click goes straight to a
 * callback the caller supplies.
 */
package com.seldaro.ai.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/** Active-project hero card: gradient surface with a status chip, the project's
 *  name and path, action buttons and a strip of key stats. */
@Composable
fun ProjectHero(
    project: IndexedDirectory,
    projectCount: Int,
    totalFiles: Long,
    totalSymbols: Long,
    totalChunks: Long,
    onSearch: () -> Unit,
    onAskAI: () -> Unit,
) {
    // clip comes before background so the gradient is painted inside the rounded shape; in the
    // reverse order the gradient would fill square corners.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AiRadius.xl))
            .background(AiGradients.brand()),
    ) {
        // Outer padding sets the card's inset, and spacedBy puts the same gap between the header
        // row and the stats strip.
        Column(Modifier.padding(AiSpacing.xl), verticalArrangement = Arrangement.spacedBy(AiSpacing.lg)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // In a Row, weighted children are measured after unweighted ones. The button row
                // therefore gets its natural width first and this column takes what is left. The
                // end padding keeps long names and paths from touching the buttons.
                Column(Modifier.weight(1f).padding(end = AiSpacing.lg), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    // Active chip with status dot
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(AiRadius.sm))
                            .background(Color.White.copy(alpha = 0.15f)),
                    ) {
                        // The 10dp/4dp padding sits inside the tinted box, so the translucent
                        // background spans the whole chip, dot included.
                        Row(
                            Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            // The dot is the chip's only coloured element; it takes the theme's
                            // success foreground while the rest of the chip stays white.
                            Box(Modifier.size(6.dp).background(AiTheme.colors.success.fg, CircleShape))
                            Text("Active Project", style = AiTheme.type.caption, color = Color.White)
                        }
                    }

                    // The name has no line limit, so a long name wraps and makes the card taller,
                    // while the path below it never does.
                    Text(project.name, style = AiTheme.type.display, color = Color.White)
                    // The path is held to one line and cut with an ellipsis, so a deep path cannot
                    // push the stats strip down.
                    Text(
                        project.path,
                        style = AiTheme.type.code,
                        color = Color.White.copy(alpha = 0.65f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Top alignment keeps the buttons level with the chip rather than centred against
                // the taller text column.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm + 2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // defaultMinSize only raises the height to at least 44dp and never shrinks the
                    // button. The semantics block sets the Button role explicitly for
                    // accessibility services.
                    OutlinedButton(
                        onClick = onSearch,
                        shape = RoundedCornerShape(AiRadius.lg),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                        border = androidx.compose.foundation.BorderStroke(2.dp, Color.White.copy(alpha = 0.6f)),
                        modifier = Modifier
                            .defaultMinSize(minHeight = 44.dp)
                            .semantics { role = Role.Button },
                    ) {
                        // The content description is null because the "Search" text right after it
                        // already labels the button for screen readers.
                        Icon(Icons.Default.Search, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Search")
                    }
                    // A white container with the gradient's start colour as text makes this the
                    // more prominent of the two actions on the brand background.
                    FilledTonalButton(
                        onClick = onAskAI,
                        shape = RoundedCornerShape(AiRadius.lg),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = Color.White,
                            contentColor = AiGradients.brandStart,
                        ),
                        modifier = Modifier
                            .defaultMinSize(minHeight = 44.dp)
                            .semantics { role = Role.Button },
                    ) {
                        // This icon is decorative as well, since the "Ask AI" text beside it names
                        // the action.
                        Icon(Icons.Default.AutoAwesome, null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(4.dp))
                        Text("Ask AI")
                    }
                }
            }

            // Key stats strip
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Each of the four tiles has weight 1f, so they split the row's width equally once
                // the three sm gaps are taken out.
                HeroStat("Files", formatStat(totalFiles), Icons.Default.Description, Modifier.weight(1f))
                HeroStat("Symbols", formatStat(totalSymbols), Icons.Default.Functions, Modifier.weight(1f))
                HeroStat("Chunks", formatStat(totalChunks), Icons.Default.Layers, Modifier.weight(1f))
                // projectCount is an Int and is shown with plain toString, while the three Long
                // totals are passed through formatStat.
                HeroStat("Projects", projectCount.toString(), Icons.Default.FolderOpen, Modifier.weight(1f))
            }
        }
    }
}

/**
 * One stat tile: an icon, then the value, then its label. The caller's modifier is applied first,
 * so a weight set by the parent Row takes effect before clip, background and padding. Padding
 * comes after background, so the translucent fill covers the padded area too.
 */
@Composable
fun HeroStat(label: String, value: String, icon: ImageVector, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(AiRadius.md))
            .background(Color.White.copy(alpha = 0.10f))
            .padding(AiSpacing.md),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        Icon(icon, null, modifier = Modifier.size(16.dp), tint = Color.White.copy(alpha = 0.75f))
        // The display style is copied with only its font family swapped for the numeric one, so
        // the size stays the same while digits use the numeric face.
        Text(value, style = AiTheme.type.display.copy(fontFamily = AiTheme.type.numeric.fontFamily), color = Color.White)
        Text(label, style = AiTheme.type.caption, color = Color.White.copy(alpha = 0.65f))
    }
}

/** Welcome card shown when there is no project. */
@Composable
fun NoProjectHero(
    providers: List<AIProvider>,
    onImport: () -> Unit,
) {
    // The blurb goes into the pitch sentence below. With no providers it falls back to a generic
    // phrase. With up to three it lists their names joined by commas. With five providers named A
    // to E it gives "A, B, C and 2 more".
    val providerBlurb = when {
        providers.isEmpty() -> "your favorite AI model"
        else -> {
            val names = providers.map { it.name }
            val head = names.take(3).joinToString(", ")
            // The "and N more" suffix appears only when the list exceeds three; with exactly three
            // names it reads "A, B, C" with no suffix.
            if (names.size > 3) "$head and ${names.size - 3} more" else head
        }
    }
    // The colour set is read once here and reused by every Text and background below.
    val colors = AiTheme.colors
    // The border takes the same rounded shape as the clip, so the outline follows the curved
    // corners instead of drawing a square frame.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AiRadius.xl))
            .background(AiGradients.brandWash(0.10f))
            .border(AiRadius.hairline, AiGradients.brandStart.copy(alpha = 0.2f), RoundedCornerShape(AiRadius.xl)),
    ) {
        // Padding is applied before fillMaxWidth, so the row fills the card's width minus the xxl
        // inset on each side.
        Row(
            Modifier.padding(AiSpacing.xxl).fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xl),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This column takes whatever width the fixed 260dp checklist leaves, so the pitch text
            // is the part that reflows on narrow windows.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(AiRadius.sm))
                        .background(colors.accent.copy(alpha = 0.12f)),
                ) {
                    Text(
                        "Welcome to Example Studio",
                        Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        color = colors.accent,
                        style = AiTheme.type.caption,
                    )
                }
                Text("Give your AI eyes on your code", style = AiTheme.type.display, color = colors.textPrimary)
                // providerBlurb is spliced in mid-sentence, so both the fallback phrase and the
                // joined list have to read as the subject of "reason".
                Text(
                    "Import any local project to index symbols, map call graphs, detect dead code, and let $providerBlurb reason over your codebase via the built-in MCP server.",
                    style = AiTheme.type.body, color = colors.textSecondary,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm + 2.dp),
                ) {
                    // Clicks are passed straight to onImport; this card never starts an import
                    // itself.
                    PrimaryButton(
                        text = "Import Your First Project",
                        onClick = onImport,
                        leadingIcon = Icons.Default.Add,
                    )
                    Text(
                        "• 100% local · no cloud uploads",
                        style = AiTheme.type.caption,
                        color = colors.textSecondary,
                    )
                }
            }
            // Quick-start checklist of three steps.
            Column(
                Modifier.width(260.dp),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm + 2.dp),
            ) {
                Text("Three steps, under a minute", style = AiTheme.type.bodyStrong, color = colors.textPrimary)
                // Step numbers are passed as strings and shown exactly as given, not counted
                // automatically.
                OnboardStep("1", "Import a project", "Pick any folder — 19 languages supported.")
                OnboardStep("2", "Let it index", "Symbols, chunks, call graphs in seconds.")
                OnboardStep("3", "Ask anything", "Agent chat, MCP tools, or VS Code.")
            }
        }
    }
}

/**
 * One checklist row: a numbered circular badge on the left and a title-plus-description column on
 * the right, aligned at the top so that a wrapping description grows downward from the badge.
 */
@Composable
fun OnboardStep(number: String, title: String, desc: String) {
    val colors = AiTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm + 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Clipping to CircleShape before the background turns the fixed 24dp square into a round
        // badge. contentAlignment centres the number inside it.
        Box(
            Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(colors.accent.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) { Text(number, style = AiTheme.type.caption, color = colors.accent) }
        // The 2dp gap keeps the title and its description visually grouped, tighter than the gap
        // between steps.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = AiTheme.type.bodyStrong, color = colors.textPrimary)
            Text(desc, style = AiTheme.type.caption, color = colors.textSecondary)
        }
    }
}
