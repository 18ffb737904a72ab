package com.seldaro.ai.ui.screens.cost

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.seldaro.ai.ui.components.PanelCard

/**
 * Shown when the ledger has no rows for the current window.
 */
@Composable
private fun EmptyLedgerState(hasAnyCalls: Boolean, window: UsageWindow) {
    PanelCard(modifier = Modifier.fillMaxWidth()) {
        // Two empty cases: nothing recorded at all, versus recorded calls that all fall outside
        // the selected window, which a wider window can show.
        if (!hasAnyCalls) {
            Text(
                "No cloud AI calls recorded yet. Use any AI feature — chat, agents, completion, " +
                    "or MCP — and the ledger populates automatically.",
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // The label is lowercased so it reads naturally mid-sentence.
            Text(
                "No usage in the selected window (${window.label.lowercase()}). " +
                    "Try a wider window above.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun windowSwitcherItemLabel(w: UsageWindow) {
    Text(w.label)
}

// Maps a ledger source key to its display label; unknown sources are shown as-is.
private fun sourceLabel(source: String): String = when (source.lowercase()) {
    "chat" -> "Chat"
    "agent" -> "Agent runs"
    "completion" -> "Inline completions"
    "mcp" -> "MCP tool calls"
    else -> source
}
