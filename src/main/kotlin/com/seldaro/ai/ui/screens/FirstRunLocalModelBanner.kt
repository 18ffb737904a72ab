/*
 * Renders a dismissible first-run card that offers the on-device Tiny Stack. It shows only when
 * both dependencies resolve, the download controller reports support, no provider key is stored,
 * nothing is installed yet and the user has not dismissed it. Dependencies default to Koin
 * lookups, so a missing binding hides the card instead of crashing. Install starts the stack
 * download through the controller and then opens the model library, and a private helper formats
 * the catalog's byte total for the blurb.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiGradients
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import org.koin.mp.KoinPlatformTools

/**
 * First-run banner offering the on-device Tiny Stack when no provider key
 * is stored and no local model is installed. Three buttons: install,
 * pick specialists, dismiss.
 */
@Composable
fun FirstRunLocalModelBanner(
    onOpenModelLibrary: () -> Unit,
    credentialStorage: CredentialStorage? =
        remember {
            // runCatching turns a failed lookup, such as an unstarted Koin context or a missing
            // binding, into null, and the null makes the banner render nothing. remember keeps the
            // lookup from repeating on every recomposition.
            runCatching {
                KoinPlatformTools
                    .defaultContext()
                    .get()
                    .get<CredentialStorage>()
            }.getOrNull()
        },
    controller: ModelDownloadController? =
        remember {
            runCatching {
                KoinPlatformTools
                    .defaultContext()
                    .get()
                    .get<ModelDownloadController>()
            }.getOrNull()
        },
) {
    if (credentialStorage == null) return
    if (controller == null) return
    // Collecting installed recomposes the banner whenever the installed set changes, which also
    // re-keys the provider-key check below.
    val installed by controller.installed.collectAsState()
    // Plain remember, not rememberSaveable, so dismissal lasts only while this call stays in
    // composition.
    var dismissed by remember { mutableStateOf(false) }

    if (!controller.isSupported) return
    if (dismissed) return

    // The storage is queried again only when installed changes. A key added elsewhere is not seen
    // until then, or until the banner re-enters composition.
    val hasAnyKey =
        remember(installed) {
            credentialStorage.hasAnyProviderKey()
        }
    if (hasAnyKey) return
    if (installed.isNotEmpty()) return

    val tinyStackBytes = LocalModelCatalog.tinyStackTotalBytes
    // This counts the stack entries whose licence needs acceptance. When it is zero, the licence
    // sentence is left out of the blurb.
    val gatedCount =
        LocalModelCatalog.TINY_STACK.count { it.license.requiresAcceptance }
    val blurb =
        buildString {
            append("Install the Acmecorp Tiny Stack ")
            append("(${LocalModelCatalog.TINY_STACK.size} specialists, ")
            append("~${formatBannerBytes(tinyStackBytes)}) — ")
            append("chat, autocomplete, embeddings, reranker, and classifier. ")
            append("Fully on-device, no signup, no credit card.")
            if (gatedCount > 0) {
                append(" $gatedCount of them ship under terms you'll be ")
                append("asked to read and accept first — nothing ")
                append("licence-gated downloads on its own.")
            }
        }
    // The lambda is re-created only when the controller or callback changes, so PrimaryButton gets
    // a stable onClick. The trailing Unit fixes the lambda's type as () -> Unit whatever
    // installTinyStack returns.
    val install =
        remember(controller, onOpenModelLibrary) {
            {
                controller.installTinyStack()
                onOpenModelLibrary()
                Unit
            }
        }
    val dismiss = remember { { dismissed = true } }
    // The card has zero content padding so the gradient strip spans its full width. The inner
    // Column supplies the padding instead.
    PanelCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(0.dp)) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .background(AiGradients.brandWash(0.6f)),
        )
        Column(
            modifier = Modifier.padding(AiSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.md - 2.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.md - 2.dp),
            ) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = AiTheme.colors.accent,
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Get started without an API key",
                        style = AiTheme.type.heading,
                        color = AiTheme.colors.textPrimary,
                    )
                    Text(
                        text = blurb,
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                PrimaryButton(
                    text = "Install Tiny Stack",
                    onClick = install,
                    leadingIcon = Icons.Filled.Download,
                )
                // This opens the library without starting any download.
                GhostButton(
                    text = "Pick specialists",
                    onClick = onOpenModelLibrary,
                )
                GhostButton(
                    text = "Not now",
                    onClick = dismiss,
                )
            }
        }
    }
}

/**
 * Turns a byte count into a short size label for the blurb. The GB branch truncates to one decimal
 * place, so 1.5 GiB gives tenths 15 and prints "1.5 GB", while 1.99 GiB prints "1.9 GB". Anything
 * below 1 GiB uses whole MiB, so 500 MiB prints "500 MB". Zero or negative input prints "0 MB".
 */
private fun formatBannerBytes(bytes: Long): String {
    if (bytes <= 0L) return "0 MB"
    // The divisor 1024*1024*1024 is 1073741824, which still fits in Int before the Double
    // division.
    val gb = bytes.toDouble() / (1024 * 1024 * 1024)
    if (gb >= 1.0) {
        val tenths = (gb * 10).toLong()
        return "${tenths / 10}.${tenths % 10} GB"
    }
    return "${bytes / 1024 / 1024} MB"
}
