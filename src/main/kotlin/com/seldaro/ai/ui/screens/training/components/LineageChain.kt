package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.WizardFormat
import java.util.concurrent.CancellationException

/**
 * The base → adapter → fuse chain, indented and parent-linked. Walked by
 * [LineageChainModel]; each model row shows its content hashes plus, when
 * available, its eval loss (Δ vs base) and how many generations owners rated.
 * Data fetching stays outside: the caller passes a [loadFacts] lambda; we only
 * render what it returns.
 */
@Composable
fun LineageChain(
    records: List<LocalModelRecord>,
    modelId: String,
    loadFacts: suspend (LocalModelRecord) -> LineageFacts?,
    modifier: Modifier = Modifier,
) {
    // The chain is walked again only when the records or the model id change.
    val chain = remember(records, modelId) { LineageChainModel.walk(records, modelId) }
    // Keyed on the chain, so a new chain starts again from an empty map instead of showing facts
    // for nodes it no longer holds.
    var facts by remember(chain) { mutableStateOf<Map<String, LineageFacts>>(emptyMap()) }

    // One fetch per record in the chain; a null answer or a failed fetch
    // simply leaves the row hash-only.
    LaunchedEffect(chain) {
        chain.forEach { node ->
            val record = node.record ?: return@forEach
            // Cancellation is rethrown so that leaving the screen or a new chain stops this loop;
            // any other exception counts as a failed fetch and leaves the row hash-only.
            val result = try { loadFacts(record) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            // Fetches run one after another, and each result replaces the map with a new one, so
            // rows fill in one by one as their facts arrive.
            if (result != null) facts = facts + (node.id to result)
        }
    }

    val colors = AiTheme.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionLabel("Lineage")
        chain.forEachIndexed { index, node ->
            val record = node.record
            val f = facts[node.id]
            Column(
                // Depth is shown by indentation, capped at four levels.
                modifier = Modifier.fillMaxWidth().padding(start = AiSpacing.md * index.coerceAtMost(4)),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                ) {
                    val prefix = if (index > 0) "↳ " else ""
                    Text(
                        text = prefix + (record?.displayName ?: node.baseRef ?: node.id),
                        style = AiTheme.type.bodyStrong,
                        color = colors.textPrimary,
                    )
                    // The record's verification status shows on its own row.
                    record?.verification?.let { verification ->
                        StatusPill(
                            label = verification,
                            status = when (verification) {
                                "passed" -> AiStatus.Success
                                "gate_failed" -> AiStatus.Danger
                                else -> AiStatus.Neutral
                            },
                        )
                    }
                    // The name then falls back to the node id, so this pill explains why there are
                    // no details.
                    if (record == null && node.baseRef == null) {
                        StatusPill(label = "not in this registry", status = AiStatus.Neutral)
                    }
                }
                val details = buildList {
                    record?.lineage?.specHash?.let { add("spec ${TrainingFormat.shortHash(it)}") }
                    record?.lineage?.datasetSha256?.let { add("data ${TrainingFormat.shortHash(it)}") }
                    f?.evalLoss?.let { loss ->
                        val delta = WizardFormat.deltaPct(loss, f.baselineEvalLoss)?.let { " ($it vs base)" } ?: ""
                        add("eval ${WizardFormat.loss(loss)}$delta")
                    }
                    // How many generations of this model owners rated.
                    f?.feedbackCount?.let { add("$it rated") }
                }
                // A row with no hashes and no facts shows only its name line.
                if (details.isNotEmpty()) {
                    Text(
                        text = details.joinToString(" · "),
                        style = AiTheme.type.caption,
                        color = colors.textSecondary,
                    )
                }
            }
        }
    }
}
