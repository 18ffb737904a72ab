/*
 * Shows a tour section for the first indexed directory. On a button press it asks
 * RepoOnboardingService to build a tour and renders the result as Markdown. The service is looked
 * up once through Koin; if ContextPackService is not registered, it stays null and the button is
 * never shown. The tour text and the building flag live in remembered state. The build runs in a
 * coroutine tied to this section's composition.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.PackScope
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.onboarding.RepoOnboardingService
import com.seldaro.ai.ui.components.MarkdownText
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * A guided tour of the first indexed project, built on request from the index by
 * [RepoOnboardingService] and shown as its Markdown; without a project it says so.
 */
@Composable
fun RepoTourSection(directories: List<IndexedDirectory>, modifier: Modifier = Modifier) {
    // Remembered without keys, so the Koin lookup and the service object are made once while the
    // section stays composed.
    val service = remember {
        KoinPlatform.getKoin().getOrNull<ContextPackService>()?.let { RepoOnboardingService(it) }
    }
    val scope = rememberCoroutineScope()
    // Null until the first build finishes. After that the button reads Rebuild and the Markdown is
    // shown beneath it.
    var tour by remember { mutableStateOf<String?>(null) }
    var building by remember { mutableStateOf(false) }
    // Only the first directory is toured; an empty list gives the no-project card instead.
    val project = directories.firstOrNull()
    if (project == null) {
        PanelCard(modifier = modifier.fillMaxWidth(), title = "Repo tour", content = repoTourNoProjectsContent)
        return
    }
    PanelCard(modifier = modifier.fillMaxWidth(), title = "Repo tour") {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Text(
                "A short tour of ${project.name}, answered from its index.",
                style = AiTheme.type.body,
                color = AiTheme.colors.textSecondary,
            )
            if (service != null) {
                SecondaryButton(
                    text = if (tour == null) "Build the tour" else "Rebuild the tour",
                    onClick = {
                        building = true
                        scope.launch {
                            // building is set before the launch and cleared in finally, so the
                            // button's loading state ends even when buildTour or renderMarkdown
                            // throws. On a throw, tour keeps its previous value.
                            try {
                                // The project is scoped by its id, with its name passed alongside;
                                // the built tour is rendered to Markdown before it is stored.
                                tour = service.renderMarkdown(service.buildTour(PackScope.ProjectId(project.id), project.name))
                            } finally {
                                building = false
                            }
                        }
                    },
                    loading = building,
                    leadingIcon = Icons.AutoMirrored.Filled.DirectionsWalk,
                )
            }
            tour?.let { MarkdownText(it) }
        }
    }
}
