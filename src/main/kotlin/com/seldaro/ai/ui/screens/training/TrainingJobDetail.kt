/*
 * Turns run data into display pieces for the detail screen. deltaStatus maps a formatted loss
 * delta to a tone. subtitle joins the base model, training method and host label from the detail's
 * spec. JobFactsLine renders host facts and the latest warnings as captions.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.viewmodel.JobsUiState
import com.seldaro.ai.viewmodel.WizardFormat
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Only a delta starting with the Unicode minus sign counts as an improvement; "+0.05" and an ASCII
 * "-0.05" both give Warning.
 */
internal fun deltaStatus(delta: String?): AiStatus = when {
    delta == null -> AiStatus.Neutral
    delta.startsWith("−") -> AiStatus.Success   // −0.12 = improvement
    else -> AiStatus.Warning
}

internal fun subtitle(s: TrainingJobSummary, detail: TrainingJobDetail?, host: String?): String {
    fun str(o: JsonObject?, k: String): String? = (o?.get(k) as? JsonPrimitive)?.contentOrNull

    val spec = detail?.spec
    val base = spec?.get("base_model") as? JsonObject
    val method = spec?.get("method") as? JsonObject
    // Prefers repo, then id, then the last path segment, so a base path of /data/models/base
    // yields "base".
    val model = str(base, "repo") ?: str(base, "id") ?: str(base, "path")?.substringAfterLast('/')
    // Objective and adapter are upper-cased and joined, e.g. "sft" and "lora" give "SFT LORA"; an
    // empty result becomes null so it drops out of the final join.
    val methodLabel = listOfNotNull(
        str(method, "objective")?.uppercase(),
        str(method, "adapter")?.uppercase(),
    ).joinToString(" ").takeIf { it.isNotEmpty() }
    // Missing parts are skipped, so with no detail the subtitle is just the host label, or an
    // empty string when host is null too.
    return listOfNotNull(model, methodLabel, host).joinToString(" · ")
}

// ── Facts / warnings / actions ────────────────────────────────────────

@Composable
internal fun JobFactsLine(state: JobsUiState) {
    val f = state.facts
    val bits = buildList {
        f.sleepInhibit?.let { add("keeping the host awake via $it") }
        // A zero wait is dropped, and a fractional wait is truncated to whole seconds before
        // formatting, so 0.4 s shows as zero.
        f.gpuLeaseWaitedSeconds?.takeIf { it > 0.0 }?.let {
            add("waited ${WizardFormat.duration(it.toLong())} for the GPU")
        }
        if (f.gpuLeaseScope == "user") add("GPU lease is per-user only")
        if (f.suspendedSeconds > 0.0) {
            add("host slept ${WizardFormat.duration(f.suspendedSeconds.toLong())}")
        }
    }
    if (bits.isNotEmpty()) {
        Caption(bits.joinToString(" · "), modifier = Modifier.testTag("ai.training.job.facts"))
    }
    // Only the last three warnings are shown, each as its message (or its code when the message is
    // null) and its hint joined by a dash.
    f.warnings.takeLast(3).forEach { w ->
        Caption(
            listOfNotNull(w.message ?: w.code, w.hint).joinToString(" — "),
            tone = AiStatus.Warning,
        )
    }
}
