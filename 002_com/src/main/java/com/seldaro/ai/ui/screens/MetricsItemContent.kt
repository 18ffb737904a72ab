package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.FileMetricsResult
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun MetricsTable(metrics: List<FileMetricsResult>) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(metrics) { m ->
            // Complexity above 20 is shown as a warning, above 50 as danger.
            val complexityColor = when {
                // Danger is tested first because any value above 50 also exceeds 20, so the other
                // order would never show danger.
                m.cyclomaticComplexity > 50 -> AiTheme.colors.danger.fg
                m.cyclomaticComplexity > 20 -> AiTheme.colors.warning.fg
                else -> AiTheme.colors.textPrimary
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weights total 5.7 (3 + 0.7 + 4 × 0.5), so the path takes about 53% of the row
                // and is cut with an ellipsis on one line.
                Text(m.relativePath, Modifier.weight(3f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A null language gives an empty cell, so the other columns keep their places.
                Text(m.language ?: "", Modifier.weight(0.7f), style = MaterialTheme.typography.bodySmall)
                Text("${m.totalLines}", Modifier.weight(0.5f), style = AiTheme.type.codeSmall, textAlign = TextAlign.End)
                Text("${m.codeLines}", Modifier.weight(0.5f), style = AiTheme.type.codeSmall, textAlign = TextAlign.End)
                // Bold uses the same threshold as the warning color, so both warning and danger
                // rows are bold.
                Text(
                    "${m.cyclomaticComplexity}",
                    Modifier.weight(0.5f),
                    style = AiTheme.type.codeSmall,
                    color = complexityColor,
                    fontWeight = if (m.cyclomaticComplexity > 20) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.End,
                )
                Text("${m.functionCount}", Modifier.weight(0.5f), style = AiTheme.type.codeSmall, textAlign = TextAlign.End)
            }
            // The divider sits inside each item, so one follows every row, the last included.
            HorizontalDivider()
        }
    }
}
