package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobSample
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.TrainingJobSummary
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Shapes a job's samples into sample rows: a train job's samples and a
 * compare job's stored rows. Train samples carry no prompt text, so for
 * eval-set samples the prompts are recovered from the spec snapshot,
 * joined by `prompt_id`.
 */
object SampleRows {

    private const val NO_PROMPT_REASON =
        "the prompt of an eval-set sample is not recorded; rate it from Compare"

    /** The chat model a train job registered: the `…__adapter` or
     *  `…__merged` model among its outputs. */
    fun chatModelOf(summary: TrainingJobSummary): String? =
        summary.outputModelIds.firstOrNull { id ->
            id.substringAfterLast("__").let { it == "adapter" || it == "merged" }
        }

    /** The spec's eval-set prompts (`evaluation.samples.prompts`), one
     *  message list per prompt; malformed messages are skipped. */
    fun specPrompts(spec: JsonObject?): List<List<PromptMessage>> {
        // A missing or wrongly typed level anywhere on this path gives an empty list, not an
        // error.
        val prompts = ((spec?.get("evaluation") as? JsonObject)?.get("samples")
            as? JsonObject)?.get("prompts") as? JsonArray ?: return emptyList()
        // Every prompt yields one entry, even an empty list when it isn't an array or all its
        // messages are malformed, so list positions stay aligned with `spec-N` indices.
        return prompts.map { prompt ->
            (prompt as? JsonArray).orEmpty().mapNotNull { msg ->
                val message = msg as? JsonObject ?: return@mapNotNull null
                val role = (message["role"] as? JsonPrimitive)?.content
                    ?: return@mapNotNull null
                val content = (message["content"] as? JsonPrimitive)?.content
                    ?: return@mapNotNull null
                PromptMessage(role, content)
            }
        }
    }

    /**
     * Rows from a train job's samples, one row per prompt id. Only the
     * tuned model's outputs are rated.
     */
    fun forTrainJob(
        summary: TrainingJobSummary,
        spec: JsonObject?,
        samples: List<JobSample>,
    ): List<SampleRow> {
        val specPrompts = specPrompts(spec)
        // Null when no output id ends in `__adapter` or `__merged`. If several do, the first
        // listed wins.
        val tunedModel = chatModelOf(summary)
        return samples
            .groupBy { it.promptId }
            .map { (promptId, outputs) ->
                val indexPart = promptId.removePrefix("spec-")
                // Only ids of the form `spec-N` point into the spec prompts, and N is 0-based:
                // `spec-2` is the third prompt. Other ids and ones like `spec-x` give no index.
                val promptIndex = indexPart.takeIf { promptId.startsWith("spec-") }
                    ?.toIntOrNull()
                // An index past the end of the spec prompts gives a null prompt, so the row's
                // tuned output falls back to NO_PROMPT_REASON.
                val prompt = promptIndex?.let { specPrompts.getOrNull(it) }
                // The sort is stable, so base comes first and the other variants keep their input
                // order.
                val sampleOutputs = outputs
                    .sortedBy { if (it.variant == "base") 0 else 1 } // tuned last
                    .map { sample ->
                        val reason = when {
                            // The first matching case wins: a non-tuned variant always gets this
                            // reason, even when the model and prompt are also missing.
                            sample.variant != "tuned" ->
                                "only the tuned model's outputs are rated"
                            tunedModel == null ->
                                "this run registered no chat model"
                            prompt == null -> NO_PROMPT_REASON
                            else -> null
                        }
                        SampleOutput(
                            variant = sample.variant,
                            text = sample.text,
                            // Only a ratable output is rated toward the tuned model.
                            modelId = tunedModel.takeIf { reason == null },
                            notRatableReason = reason,
                        )
                    }
                // Rows keep the order in which each prompt id first appears in `samples`.
                SampleRow(promptId, prompt, sampleOutputs)
            }
    }

    /**
     * Rows from a compare job's stored samples, one row per distinct
     * prompt, numbered `p1`, `p2`, …
     */
    fun forCompareJob(stored: List<ModelTestSample>): List<SampleRow> =
        stored.groupBy { it.prompt }.entries.mapIndexed { index, (prompt, outputs) ->
            SampleRow(
                promptId = "p${index + 1}",
                prompt = prompt,
                outputs = outputs.map { sample ->
                    SampleOutput(
                        variant = sample.modelId,
                        text = sample.output,
                        modelId = sample.modelId,
                        compareModelId = sample.compareModelId,
                    )
                },
            )
        }

    /** True for compare (eval) jobs — their rows come from
     *  [forCompareJob]. */
    fun isCompare(summary: TrainingJobSummary): Boolean = summary.kind == JobKind.EVAL
}
