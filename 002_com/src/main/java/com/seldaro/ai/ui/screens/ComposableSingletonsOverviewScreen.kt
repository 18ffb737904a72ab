/*
 * Holds composable lambdas as top-level values. Each is built once when the file loads, so every
 * call site reuses the same instance. They provide an add icon, a directory-path label, and a
 * warning icon and title for a removal prompt.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.theme.AiTheme

/**
 * Shared composable content lambdas used by [OverviewScreen].
 */
internal val overviewAddProjectIcon = @Composable {
    // The description is read aloud by accessibility services, and the size is fixed at 20 dp.
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "Add a project",
        modifier = Modifier.size(20.dp),
    )
}
internal val overviewDirectoryPathLabel = @Composable {
    Text("Directory path")
}
internal val overviewRemoveDirectoryIcon = @Composable {
    // A null description marks the icon as decorative, and its tint comes from the theme's danger
    // foreground colour.
    Icon(
        imageVector = Icons.Default.Warning,
        contentDescription = null,
        tint = AiTheme.colors.danger.fg,
    )
}
internal val overviewRemoveDirectoryTitle = @Composable {
    Text("Remove directory?")
}
