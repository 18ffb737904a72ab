/*
 * Shows the health snapshot of four local processes and offers restart and stop of the MCP server.
 * When a MeshServingControl is given, it also shows a switch for mesh serving. Health comes from
 * the registry's snapshot flow, so the rows update as it emits. Restart and stop share one busy
 * flag, so neither button can be pressed while either call runs. The mesh switch mirrors the
 * control's serving flow and reports failures through meshError.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.mesh.MeshServingControl
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.platform.ServerHealthRegistry
import com.seldaro.ai.platform.ServerState
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.launch

/**
 * Server control: the state of the local servers, restart and stop of the MCP servers, and
 * serving inference to the mesh from this device.
 */
@Composable
fun McpControlScreen(
    health: ServerHealthRegistry,
    serverControl: ServerControl,
    meshServing: MeshServingControl?,
    modifier: Modifier = Modifier,
) {
    val snapshot by health.snapshot.collectAsState()
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var meshError by remember { mutableStateOf<String?>(null) }

    Column(
        modifier.fillMaxSize().padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        PageHeader(title = "Server Control", subtitle = "The local MCP and API servers this app runs.")
        // Every row takes its state and error message from the same snapshot object, so all four
        // rows describe one reading.
        PanelCard(Modifier.fillMaxWidth(), title = "Servers") {
            ServerRow("MCP server", snapshot.mcpServer, snapshot.mcpErrorMessage)
            ServerRow("Local API", snapshot.localApiServer, snapshot.localApiErrorMessage)
            ServerRow("Engine", snapshot.engineProcess, snapshot.engineErrorMessage)
            ServerRow("Local model", snapshot.localLlm, snapshot.localLlmErrorMessage)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // Restart also needs serverControl.supportsRestart. When that is false the button
            // stays disabled, while Stop remains usable.
            SecondaryButton(
                "Restart",
                onClick = { scope.launch { busy = true; restartMcpServer(serverControl); busy = false } },
                enabled = serverControl.supportsRestart && !busy,
                leadingIcon = Icons.Default.RestartAlt,
            )
            DangerButton(
                "Stop",
                onClick = { scope.launch { busy = true; stopMcpServer(serverControl); busy = false } },
                enabled = !busy,
                leadingIcon = Icons.Default.Stop,
            )
        }
        // A null meshServing hides the whole panel, and the serving flow is collected only inside
        // this branch.
        if (meshServing != null) {
            val meshOn by meshServing.serving.collectAsState()
            PanelCard(Modifier.fillMaxWidth(), title = "Mesh serving") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Serve inference requests from other devices on the mesh",
                        style = AiTheme.type.body,
                        color = AiTheme.colors.textSecondary,
                        modifier = Modifier.weight(1f),
                    )
                    // The switch is controlled by meshOn, so it moves only when the serving flow
                    // emits a new value, not when it is tapped.
                    Switch(
                        checked = meshOn,
                        onCheckedChange = { enable ->
                            scope.launch {
                                // The old error is cleared before each attempt. A banner from a
                                // failure disappears as soon as the user tries again, and stays
                                // away if that try succeeds.
                                meshError = null
                                try {
                                    applyMeshServing(enable, meshServing)
                                } catch (e: Exception) {
                                    Logger.w("McpControl", "Mesh serving toggle failed", e)
                                    meshError = e.message ?: "Mesh serving could not be changed"
                                }
                            }
                        },
                    )
                }
                meshError?.let { ErrorBanner(it) }
            }
        }
    }
}

/**
 * Draws one server line. The label on the left takes the spare width, the error text follows if
 * there is one, then comes a pill whose text is state.name and whose colour follows the state.
 */
@Composable
private fun ServerRow(label: String, state: ServerState, error: String?) {
    Row(Modifier.fillMaxWidth().padding(vertical = AiSpacing.xs), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = AiTheme.type.body, color = AiTheme.colors.textPrimary, modifier = Modifier.weight(1f))
        if (error != null) {
            Text(error, style = AiTheme.type.caption, color = AiTheme.colors.textTertiary, modifier = Modifier.padding(end = AiSpacing.sm))
        }
        // The when has no else branch, so any new ServerState value will not compile until it is
        // given a status here.
        val status = when (state) {
            ServerState.Running -> AiStatus.Success
            ServerState.Starting -> AiStatus.Info
            ServerState.Failed -> AiStatus.Danger
            ServerState.Unavailable -> AiStatus.Neutral
        }
        StatusPill(label = state.name, status = status)
    }
}
