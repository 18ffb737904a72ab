package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.training.JobArtifact
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.TrainingHost

/** One artifact in a panel card: kind and status pills, size and checksum, path and actions. */
@Composable
internal fun ArtifactRowContent(
    a: JobArtifact,
    state: JobsUiState,
    env: TrainingEnvironment,
    reveal: (String) -> Unit,
    onChatWith: (String) -> Unit,
    onCompare: (String) -> Unit,
) {
    PanelCard {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // If the variant is null, only the kind is shown.
                Text(
                    listOfNotNull(a.kind, a.variant).joinToString(" · "),
                    style = AiTheme.type.bodyStrong,
                    color = AiTheme.colors.textPrimary,
                )
                // Any verification value other than "passed", "failed" or "gate_failed" is shown
                // as written with a neutral pill.
                a.verification?.let { status ->
                    StatusPill(
                        status,
                        when (status) {
                            "passed" -> AiStatus.Success
                            "failed", "gate_failed" -> AiStatus.Danger
                            else -> AiStatus.Neutral
                        },
                    )
                }
                // This pill depends only on registration, not on the artifact kind.
                a.registeredModelId?.let { StatusPill("registered", AiStatus.Info) }
            }
            // A missing checksum is dropped before joining, so no separator is left dangling. A
            // present one is cut to its first 16 characters.
            Caption(
                listOfNotNull(
                    TrainingFormat.bytes(a.bytes),
                    a.sha256?.let { "sha256 ${it.take(16)}…" },
                ).joinToString(" · "),
            )
            Text(
                a.path,
                style = AiTheme.type.codeSmall,
                color = AiTheme.colors.textTertiary,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // Only GGUF and model artifacts get chat and compare actions.
                a.registeredModelId?.let { mid ->
                    val loadId = chatIdFor(state.host, mid)
                    // Any kind that starts with "gguf" counts, as well as exactly "model".
                    val loadable = a.kind.startsWith("gguf") || a.kind == "model"
                    if (loadable) {
                        SecondaryButton(
                            "Chat with this model",
                            { onChatWith(loadId) },
                            modifier = Modifier.testTag("ai.training.job.chat.$mid"),
                            leadingIcon = Icons.AutoMirrored.Filled.Chat,
                            size = AiButtonSize.Compact,
                        )
                        GhostButton(
                            "Compare",
                            { onCompare(mid) },
                            modifier = Modifier.testTag("ai.training.job.compare.$mid"),
                            leadingIcon = Icons.Filled.CompareArrows,
                            size = AiButtonSize.Compact,
                        )
                    }
                }
                // Reveal is shown only for a local host with a file system available.
                if (state.host is TrainingHost.Local && env.fileSystem != null) {
                    GhostButton(
                        "Reveal",
                        {
                            // Open the artifact's containing folder.
                            val dir = a.path.replace('\\', '/')
                                .substringBeforeLast('/')
                            reveal(FileUris.of(dir))
                        },
                        leadingIcon = Icons.Filled.FolderOpen,
                        size = AiButtonSize.Compact,
                    )
                }
            }
        }
    }
}
