/*
 * Shows a clickable project-scope row that opens a dropdown for picking either the unrestricted
 * "All projects" scope or one listed project, or for adding a project. The project list and the
 * current selection are read as state from the AppViewModel that Koin supplies, so the row and
 * menu recompose whenever either changes. Each menu choice first closes the menu and then calls
 * into the same view model. ScopeMenuItem draws the "All projects" entry and each project entry,
 * and marks the current one.
 */
package com.seldaro.ai.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * The **global project scope** switcher.
 *
 * This is a *scope selector*, not a per-chat project binding. The user either works in
 * one of their **real projects**, or deliberately chooses **"All projects"** — in which
 * case no project is active.
 *
 * The project list is [AppViewModel]'s `directories`, and selection is its
 * `activeDirectory`.
 *
 * [onAddProject] is invoked from the "Add project" menu entry.
 */
@Composable
fun ProjectScopeSwitcher(
    dense: Boolean,
    onAddProject: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    // Koin supplies the view model, so this composable shares directories and activeDirectory with
    // any other caller that gets the same instance.
    val app = koinViewModel<AppViewModel>()
    // collectAsState subscribes here, so a new list or a new selection triggers recomposition
    // without any manual refresh.
    val directories by app.directories.collectAsState()
    val active by app.activeDirectory.collectAsState()

    // The open/closed flag is local to this composable; every menu action sets it back to false
    // before acting so the menu never stays open after a choice.
    var expanded by remember { mutableStateOf(false) }
    // One interaction source feeds both hoverable and clickable, so the hover read below reflects
    // the same pointer the click uses; with indication null, the background swap on hover is the
    // only press/hover feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()

    val shape = RoundedCornerShape(AiRadius.sm)
    // A null active directory means the unrestricted scope, so the label falls back to the shared
    // constant that the menu entry also uses.
    val label = active?.name ?: ALL_PROJECTS

    Box(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (dense) 28.dp else 40.dp)
                .clip(shape)
                .background(if (hovered) colors.hover else colors.panelAlt, shape)
                .border(AiRadius.hairline, colors.border, shape)
                .hoverable(interaction)
                .clickable(interactionSource = interaction, indication = null) { expanded = true }
                .padding(horizontal = AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // A real project gets the accent; "All projects" stays muted (no fill).
            Icon(
                Icons.Default.FolderOpen,
                contentDescription = "Project scope",
                modifier = Modifier.size(14.dp),
                tint = if (active != null) colors.accent else colors.textSecondary,
            )
            // weight(1f) gives the label all leftover row width, so a long name is ellipsized and
            // the arrow icon stays at the right edge.
            Text(
                label,
                color = colors.textPrimary,
                style = AiTheme.type.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.textTertiary,
            )
        }

        // Placed inside the same Box as the row, so the menu is anchored to the switcher.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.widthIn(max = MenuMaxWidth),
        ) {
            // Unrestricted mode — explicitly "no project selected".
            ScopeMenuItem(
                label = ALL_PROJECTS,
                checked = active == null,
                onClick = {
                    expanded = false
                    app.scopeToAllProjects()
                },
            )

            // With no directories, the menu shows only "All projects", one divider and "Add
            // project…"; this guard keeps a second divider from appearing with nothing between.
            if (directories.isNotEmpty()) {
                HorizontalDivider(color = colors.borderSubtle)
                // Checked state compares ids, while selection passes the path; for example, with
                // active null, only "All projects" is checked and no project entry is.
                directories.forEach { dir ->
                    ScopeMenuItem(
                        label = dir.name,
                        checked = active?.id == dir.id,
                        onClick = {
                            expanded = false
                            app.scopeToProject(dir.path)
                        },
                    )
                }
            }

            HorizontalDivider(color = colors.borderSubtle)
            // "Add project…" closes the menu, tells the view model, then runs the caller's
            // onAddProject, in that order.
            DropdownMenuItem(
                text = { Text("Add project…", color = AiTheme.colors.accent, style = AiTheme.type.body) },
                leadingIcon = {
                    Icon(
                        Icons.Default.Add,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = AiTheme.colors.accent,
                    )
                },
                onClick = {
                    expanded = false
                    app.requestAddProject()
                    onAddProject()
                },
            )
        }
    }
}

/**
 * Renders one selectable scope row: when checked, the label turns semibold and a check icon fills
 * the leading slot; when unchecked, that slot is left empty.
 */
@Composable
private fun ScopeMenuItem(
    label: String,
    checked: Boolean,
    onClick: () -> Unit,
) {
    DropdownMenuItem(
        text = {
            Text(
                label,
                style = AiTheme.type.body,
                fontWeight = if (checked) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        leadingIcon = {
            if (checked) {
                // Marks the currently selected scope.
                Icon(
                    Icons.Default.Check,
                    contentDescription = "Current scope",
                    modifier = Modifier.size(16.dp),
                    tint = AiTheme.colors.accent,
                )
            }
        },
        onClick = onClick,
    )
}

/** Label for the unrestricted scope. */
const val ALL_PROJECTS = "All projects"

/** Menu clamp so a long project name can't blow the menu wide. */
private val MenuMaxWidth = 280.dp
