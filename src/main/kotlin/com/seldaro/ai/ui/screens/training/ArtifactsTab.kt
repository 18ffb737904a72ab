package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import com.seldaro.ai.training.JobArtifact
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.TrainingHost

@Composable
internal fun ArtifactsTab(
    detail: TrainingJobDetail?, state: JobsUiState, env: TrainingEnvironment,
    onChatWith: (String) -> Unit, onCompare: (String) -> Unit,
) {
    // Read the handler here, because a CompositionLocal can only be read during composition and
    // the reveal lambda runs later, on click.
    val uri = LocalUriHandler.current
    // A null detail (not loaded yet) is treated like a job with no artifacts, so both cases show
    // the caption below.
    val artifacts = detail?.artifacts ?: emptyList()
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        if (artifacts.isEmpty())
            Caption("No artifacts yet — they are written when training finishes.")
        for (a in artifacts) {
            // Each artifact row gets the same captured handler and passes its own id when
            // revealed.
            val reveal = { id: String -> revealArtifact(uri, id) }
            ArtifactRow(a, state, env, onChatWith, onCompare, reveal)
        }
    }
}

@Composable
private fun ArtifactRow(
    a: JobArtifact, state: JobsUiState, env: TrainingEnvironment,
    onChatWith: (String) -> Unit, onCompare: (String) -> Unit, reveal: (String) -> Unit,
) {
    PanelCard(Modifier.fillMaxWidth()) {
        ArtifactRowContent(a, state, env, reveal, onChatWith, onCompare)
    }
}

/**
 * The chat id for a trained model: the bare model id on the local host,
 * `@target/modelId` on a remote host.
 */
fun chatIdFor(host: TrainingHost, modelId: String): String = when (host) {
    is TrainingHost.Local -> modelId
    is TrainingHost.Remote -> "@${host.target}/$modelId"
}

/** Opens an artifact's `file://` URI; a handler that cannot open it is ignored. */
internal fun revealArtifact(uri: UriHandler, fileUri: String) {
    runCatching { uri.openUri(fileUri) }
}
