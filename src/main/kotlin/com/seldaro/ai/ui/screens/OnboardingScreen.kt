/*
 * Renders a setup guide for connecting a coding agent to the local MCP server and tracks four
 * quick-start steps. On platforms without an MCP server it shows a notice and returns before
 * reading any state. Otherwise it collects directories, the total file count and MCP sessions from
 * injected flows. It also polls the credential store every two seconds for a provider key and the
 * shared bearer token. The selected agent chip picks which config snippet renders, filled with the
 * detected binary path and token or with placeholders, while the step flags drive the Quick Start
 * indicators.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.mcp.McpSessionRegistry
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.executablePath
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.CodeBlock
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.StepIndicator
import com.seldaro.ai.ui.components.MarkdownText
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AppViewModel
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject
import androidx.compose.runtime.LaunchedEffect

/** Credential-store poll interval, see [hasAnyProviderKey]. */
private const val CREDENTIAL_POLL_MILLIS = 2_000L

/**
 * The capabilities are injected by default, so callers normally pass only a modifier.
 */
@Composable
fun OnboardingScreen(modifier: Modifier = Modifier, capabilities: PlatformCapabilities = koinInject()) {
    // The early return means none of the injections, flows or the polling loop below are set up
    // when there is no MCP server.
    if (!capabilities.hasMcpServer) {
        DesktopOnlyNotice(
            title = "Setup Guide",
            message = "The step-by-step walkthrough for connecting Claude Code, Cursor, Windsurf, Continue, or Cline talks " +
                "to the local MCP server (localhost:19281), which only runs in the Seldaro AI desktop app.",
            modifier = modifier,
        )
        return
    }

    // The order of this list must match the indices in the `when` below. An added name without a
    // matching branch would show only the path hint and the connect buttons.
    val agents = remember { listOf("Claude Code", "Cursor", "Windsurf", "Continue", "Cline") }
    // Holds the index into agents and starts at 0 (Claude Code). It is held with plain remember,
    // so it resets to 0 when the screen leaves composition.
    var selectedAgent by remember { mutableStateOf(0) }
    val credentialStorage = koinInject<CredentialStorage>()
    val appVm: AppViewModel = koinViewModel()
    // Collecting here recomposes the screen whenever the view model updates, so steps 2 and 3 tick
    // off live.
    val directories by appVm.directories.collectAsState()
    val totalFiles by appVm.totalFileCount.collectAsState()
    val sessionRegistry = koinInject<McpSessionRegistry>()
    // Each change to the registry's sessions recomposes the screen and updates step 4.
    val mcpSessions by sessionRegistry.sessions.collectAsState()

    // Polled below so step 1 updates live when a provider key is configured elsewhere.
    var hasProviderKey by remember(credentialStorage) { mutableStateOf(credentialStorage.hasAnyProviderKey()) }
    // Shared MCP bearer token used in the HTTP snippets; null until one has been issued.
    var onboardingBearerToken by remember(credentialStorage) {
        // Reading the token once here gives the first frame a real value rather than waiting for
        // the first poll.
        mutableStateOf(credentialStorage.get("mcp_bearer_token"))
    }
    // Keyed on credentialStorage, the loop restarts only if a different instance is injected. It
    // is cancelled when the screen leaves composition.
    LaunchedEffect(credentialStorage) {
        while (true) {
            // The delay comes first because the remembered initial reads already cover time zero,
            // so the first refresh happens after two seconds.
            delay(CREDENTIAL_POLL_MILLIS)
            hasProviderKey = credentialStorage.hasAnyProviderKey()
            onboardingBearerToken = credentialStorage.get("mcp_bearer_token")
        }
    }
    // Each flag is recomputed on every recomposition from the latest polled or collected values;
    // none is stored separately.
    val step1Done = hasProviderKey
    val step2Done = directories.isNotEmpty()
    // totalFiles is a Long, hence the comparison with 0L.
    val step3Done = totalFiles > 0L
    val step4Done = mcpSessions.isNotEmpty()

    // Path detection runs once per composition. A null result switches every snippet to the
    // placeholder path and shows the hint inside the card.
    val detectedPath = remember { executablePath() }
    val binaryPath = detectedPath ?: "/path/to/seldaro-ai"

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AiSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.lg),
    ) {
        PageHeader(
            title = "Setup Guide",
            subtitle = "Connect your coding agent to Seldaro AI's MCP server for instant code intelligence.",
        )

        // Because the token is polled, this banner disappears within about two seconds of a token
        // being issued elsewhere.
        if (onboardingBearerToken == null) {
            ErrorBanner(
                message = "No shared MCP bearer token is active — issue one from Settings → MCP Bearer Token (Regenerate). " +
                    "The snippets below can't be used until then.",
                status = AiStatus.Warning,
            )
        }

        // Horizontal scrolling keeps all five chips on one line when the window is too narrow to
        // fit them.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            agents.forEachIndexed { i, name ->
                val active = selectedAgent == i
                // Clicking a chip only changes selectedAgent; the recomposition that follows swaps
                // the snippet in the card below.
                FilterChip(
                    selected = active,
                    onClick = { selectedAgent = i },
                    label = { Text(name, style = AiTheme.type.caption) },
                )
            }
        }

        PanelCard(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md), horizontalAlignment = Alignment.Start) {
                // The hint appears only when detection failed, since only then do the snippets
                // contain the literal placeholder path.
                if (detectedPath == null) {
                    Text(
                        "Replace /path/to/seldaro-ai with the absolute path to your seldaro-ai binary.",
                        color = AiTheme.colors.textSecondary,
                        style = AiTheme.type.caption,
                    )
                }

                // Without a token, a clearly non-functional placeholder keeps the snippet from
                // looking ready to paste.
                val httpToken = onboardingBearerToken ?: "<copy-token-from-settings>"
                // Branches 0 and 1 embed the bearer token for HTTP or SSE access. Branches 2 to 4
                // launch the binary over stdio and use only binaryPath.
                when (selectedAgent) {
                    0 -> {
                        Text("Option 1: Stdio Transport (Recommended)", style = AiTheme.type.heading)
                        Text("Run this command in your terminal:", color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
                        // The single quotes keep a path containing spaces as one shell argument,
                        // for example '/Applications/My Tools/seldaro-ai'.
                        CodeBlock(code = "claude mcp add seldaro-ai -- '$binaryPath' --mcp-stdio", language = "bash")
                        HorizontalDivider(color = AiTheme.colors.borderSubtle)
                        Text("Option 2: SSE Transport", style = AiTheme.type.heading)
                        Text("Start the MCP server in the app, then add to your Claude Code settings:", color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
                        // The token is interpolated into the header. When it is null, the
                        // placeholder string appears there instead.
                        CodeBlock(
                            code = """{
  "mcpServers": {
    "seldaro-ai": {
      "type": "sse",
      "url": "http://localhost:19281/",
      "headers": {
        "Authorization": "Bearer $httpToken"
      }
    }
  }
}""",
                            language = "json",
                        )
                    }
                    1 -> {
                        Text("Add to your Cursor MCP settings:", color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
                        // This snippet configures only an HTTP URL, which is why the warning below
                        // asks for the HTTP server to be running.
                        CodeBlock(
                            code = """{
  "mcpServers": {
    "seldaro-ai": {
      "url": "http://localhost:19281/",
      "headers": {
        "Authorization": "Bearer $httpToken"
      }
    }
  }
}""",
                            language = "json",
                        )
                        Text("Make sure the HTTP server is running in Seldaro AI.", color = AiTheme.colors.warning.fg, style = AiTheme.type.caption)
                    }
                    2 -> {
                        Text("Add to your Windsurf MCP settings (mcp_config.json):", color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
                        // The command string is the raw binary path inside JSON. A path containing
                        // a quote or backslash would be inserted unescaped.
                        CodeBlock(
                            code = """{
  "mcpServers": {
    "seldaro-ai": {
      "command": "$binaryPath",
      "args": ["--mcp-stdio"]
    }
  }
}""",
                            language = "json",
                        )
                    }
                    3 -> {
                        Text("Add to your Continue config (~/.continue/config.json):", color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
                        CodeBlock(
                            code = """{
  "experimental": {
    "modelContextProtocolServers": [
      {
        "transport": {
          "type": "stdio",
          "command": "$binaryPath",
          "args": ["--mcp-stdio"]
        }
      }
    ]
  }
}""",
                            language = "json",
                        )
                    }
                    4 -> {
                        Text("Add to your Cline MCP settings:", color = AiTheme.colors.textSecondary, style = AiTheme.type.caption)
                        CodeBlock(
                            code = """{
  "mcpServers": {
    "seldaro-ai": {
      "command": "$binaryPath",
      "args": ["--mcp-stdio"]
    }
  }
}""",
                            language = "json",
                        )
                    }
                }

                // One-click connect buttons for coding clients, using the shared token.
                HorizontalDivider(color = AiTheme.colors.borderSubtle)
                // This receives the nullable token itself, not the placeholder used in the
                // snippets.
                McpConnectButtonsRow(bearerToken = onboardingBearerToken)
            }
        }

        PanelCard(modifier = Modifier.fillMaxWidth(), title = "Quick Start") {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md), horizontalAlignment = Alignment.Start) {
                // A step is active when the previous step is done and it is not. For example, with
                // no provider key but one indexed directory, step 1 is active and so is step 3
                // (step2Done is true and totalFiles is 0). More than one step can therefore be
                // active at a time.
                StepIndicator(1, "Configure an API key in Settings (or use local Ollama)", step1Done, active = !step1Done)
                StepIndicator(2, "Add directories to index using the + button on Overview", step2Done, active = step1Done && !step2Done)
                StepIndicator(3, "Click Re-Index All to build the code index", step3Done, active = step2Done && !step3Done)
                StepIndicator(4, "Configure your coding agent using the config above", step4Done, active = step3Done && !step4Done)
            }
        }

        // The content@ label names the lambda so it can be targeted by a labelled return. The bold
        // markers in each item are rendered by MarkdownText.
        PanelCard(modifier = Modifier.fillMaxWidth(), title = "What You Get", content = content@{
            val items = listOf(
                "**53 MCP tools** — file search, code analysis, dependency graphs, git forensics, API route discovery, snippet search, test runner, doc generator, and more",
                "**Web dashboard** — browse repositories, explore analytics, and use the REPL from your browser",
                "**Token analytics** — real-time tracking of how Seldaro AI saves your context window budget",
                "**Hybrid retrieval** — BM25 + semantic search for best-in-class code discovery",
            )
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                items.forEachIndexed { i, item ->
                    Row(verticalAlignment = Alignment.Top) {
                        // i + 1 turns the zero-based index into 1-based numbering.
                        Text("${i + 1}", color = AiTheme.colors.textSecondary, style = AiTheme.type.code)
                        Spacer(Modifier.width(AiSpacing.sm))
                        // weight(1f) gives the text the width left after the number and spacer, so
                        // long items wrap instead of pushing the row wider.
                        MarkdownText(item, modifier = Modifier.weight(1f))
                    }
                }
            }
        })

        // Receives the same collected directory list that drives step 2, so it updates whenever
        // the view model emits.
        RepoTourSection(directories)
    }
}
