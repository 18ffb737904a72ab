/*
 * Adds this app's local MCP server to the config of each AI client supported on the current OS,
 * through an AIClientConfigWriter taken from Koin. The client list and executable path are worked
 * out once per composition. A click launches writer.register in the composition's scope and turns
 * its RegisterResult into the status line. busy holds the one client being written, which disables
 * every button until that write ends.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.seldaro.ai.integrations.AIClient
import com.seldaro.ai.integrations.AIClientConfigWriter
import com.seldaro.ai.integrations.RegisterResult
import com.seldaro.ai.mcp.McpClientProfiles
import com.seldaro.ai.platform.executablePath
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * One "Add to <client>" button per AI client whose config file this OS has; a click registers the
 * local MCP server (URL and [bearerToken]) in that client's config and reports the result below.
 * Nothing shows without a bound config writer; the buttons wait for a token.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun McpConnectButtonsRow(bearerToken: String?, modifier: Modifier = Modifier) {
    // getOrNull leaves the writer null when Koin has no binding, and the early return then draws
    // nothing at all.
    val writer = remember { KoinPlatform.getKoin().getOrNull<AIClientConfigWriter>() } ?: return
    val scope = rememberCoroutineScope()
    // A client appears only if its profile is among those McpClientProfiles returns for this OS.
    // Because remember has no keys, this filter runs once while the row stays in composition.
    val clients = remember {
        val onThisOs = McpClientProfiles.forCurrentOs()
        AIClient.entries.filter { it.profile() in onThisOs }
    }
    val exePath = remember { executablePath() }
    var busy by remember { mutableStateOf<AIClient?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // A click with no token returns before setting busy. The enabled flag already keeps
            // the buttons off while bearerToken is null.
            clients.forEach { client ->
                SecondaryButton(
                    text = "Add to ${client.displayName}",
                    onClick = {
                        val token = bearerToken ?: return@SecondaryButton
                        busy = client
                        scope.launch {
                            // The when covers all three RegisterResult cases, so status always
                            // gets a message. Each click overwrites the previous one, so only the
                            // latest result is shown.
                            status = when (val r = writer.register(client, token, MCP_URL, exePath)) {
                                is RegisterResult.Success -> "Added to ${client.displayName}: ${r.configPath}. ${r.restartHint}"
                                is RegisterResult.Failure -> "Couldn't add to ${client.displayName}: ${r.reason}"
                                RegisterResult.UnsupportedOnPlatform -> "${client.displayName} can't be set up on this platform."
                            }
                            // Clearing busy after the status is set re-enables all the buttons and
                            // stops the spinner on this one.
                            busy = null
                        }
                    },
                    enabled = bearerToken != null && busy == null,
                    loading = busy == client,
                    leadingIcon = Icons.Default.Add,
                    size = AiButtonSize.Compact,
                )
            }
        }
        status?.let { Text(it, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary) }
    }
}

/** The local MCP server's address, as the integrations screen registers it. */
private const val MCP_URL = "http://localhost:19281/"
