package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.seldaro.ai.ui.theme.AiTheme

/**
 * Panel content shown by [RepoTourSection] when no project is indexed.
 */
internal val repoTourNoProjectsContent: @Composable ColumnScope.() -> Unit = {
    Text(
        "No projects are indexed yet. Add a project first — until then a tour would have nothing to be about.",
        color = AiTheme.colors.textSecondary,
        style = AiTheme.type.body,
    )
}
