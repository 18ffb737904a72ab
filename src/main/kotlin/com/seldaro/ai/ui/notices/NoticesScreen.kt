/*
 * Renders a list of notice entries as cards under a back-button header, and lets each card's
 * project link open through the platform URI handler. NoticesScreen owns a snackbar host and a
 * coroutine scope. Each NoticeCard reports a failed link open back through a callback, and the
 * screen turns that into a snackbar message. Cards omit the version, license and link rows whose
 * text is blank.
 */
package com.seldaro.ai.ui.notices

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.launch

/**
 * "Open-Source Notices" page. Renders [notices] as a read-only list with one
 * [PanelCard] per [NoticeEntry].
 */
@Composable
fun NoticesScreen(
    notices: List<NoticeEntry>,
    onBack: () -> Unit,
) {
    // remember keeps the same SnackbarHostState across recompositions, so a snackbar that is
    // already showing is not lost when the screen recomposes.
    val snackbarHost = remember { SnackbarHostState() }
    // showSnackbar suspends, and the failure callback runs from a click handler outside
    // composition, so it needs a scope to launch in; this scope is tied to the screen's
    // composition and is cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()

    Scaffold(snackbarHost = { SnackbarHost(snackbarHost) }) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 20.dp, vertical = AiSpacing.lg),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Spacer(Modifier.width(AiSpacing.xs))
                // weight(1f) gives the header all the row width left over after the back button
                // and spacer.
                PageHeader("Open-Source Notices", modifier = Modifier.weight(1f))
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = AiSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys must be unique within the list, or LazyColumn throws. The position is
                // part of each key, so repeated entries or equal name/version concatenations
                // still get distinct keys.
                itemsIndexed(
                    items = notices,
                    key = { index, it -> "$index/${it.name}/${it.version}" },
                ) { _, entry ->
                    NoticeCard(
                        entry = entry,
                        onUrlOpenFailed = { url ->
                            scope.launch {
                                // Each failure launches its own coroutine. The host shows one
                                // snackbar at a time, so several failed taps produce messages one
                                // after another rather than at once.
                                snackbarHost.showSnackbar("Couldn't open $url")
                            }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun NoticeCard(
    entry: NoticeEntry,
    onUrlOpenFailed: (String) -> Unit,
) {
    // The handler is read here during composition because a CompositionLocal cannot be read inside
    // the click lambda.
    val uriHandler = LocalUriHandler.current
    PanelCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = entry.name,
            color = AiTheme.colors.textPrimary,
            style = AiTheme.type.heading,
        )
        // A blank version such as "" or "  " skips both the spacer and the text, so the card never
        // shows a bare "Version " label.
        if (entry.version.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(
                text = "Version ${entry.version}",
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
        if (entry.license.isNotBlank()) {
            Spacer(Modifier.height(AiSpacing.xs))
            Text(
                text = entry.license,
                color = AiTheme.colors.textSecondary,
                style = AiTheme.type.caption,
            )
        }
        // A blank URL drops the whole row, including its click target, so there is nothing to tap
        // that could fail.
        if (entry.projectUrl.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = entry.projectUrl,
                color = AiTheme.colors.accent,
                style = AiTheme.type.code,
                modifier =
                    Modifier.clickable {
                        // openUri can throw, for example when the URI cannot be handled.
                        // runCatching catches any Throwable, so the tap reports through
                        // onUrlOpenFailed instead of crashing.
                        runCatching { uriHandler.openUri(entry.projectUrl) }
                            .onFailure { onUrlOpenFailed(entry.projectUrl) }
                    },
            )
        }
    }
}
