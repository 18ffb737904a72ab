package com.seldaro.ai.training

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * FeedbackDatasetExporter — turns reviewed samples into JSONL training rows.
 *
 * Pure and deterministic (no I/O, no platform calls). Output is one of two shapes:
 *
 *  - [FeedbackExportFormat.SFT]: `{ "messages": [...] }` — chat rows for
 *    supervised fine-tuning. A GOOD sample teaches "answer like this"; a
 *    sample *with a correction* teaches the corrected answer instead.
 *  - [FeedbackExportFormat.PREFERENCE]: `{ "prompt", "chosen", "rejected" }`
 *    — DPO/RLHF pairs. A BAD sample's correction is "chosen" over the bad
 *    output; any GOOD and BAD sample sharing a prompt also pair up when
 *    their outputs differ.
 *
 * Samples without a usable target produce no rows and are counted as skipped.
 */
object FeedbackDatasetExporter {

    private val LineJson = Json { encodeDefaults = true }

    fun export(samples: List<ModelTestSample>, format: FeedbackExportFormat): FeedbackExport {
        // Sorting by creation time, then id with null ids last, makes the row order independent of
        // input order, so the same samples always give the same file.
        val ordered = samples.sortedWith(
            compareBy({ it.createdAt }, { it.id ?: Long.MAX_VALUE })
        )
        // A set drops byte-identical rows but keeps first-seen order, so duplicate samples yield a
        // single row.
        val rows = LinkedHashSet<String>()
        val used = LinkedHashSet<Long>()
        val contributed = HashSet<ModelTestSample>()

        when (format) {
            FeedbackExportFormat.SFT -> for (s in ordered) {
                // A non-blank correction wins even on a GOOD sample. Output is the target only for
                // GOOD samples without one.
                val target = s.correction?.takeIf { it.isNotBlank() }
                    ?: s.output.takeIf { s.verdict == Verdict.GOOD && it.isNotBlank() }
                if (target == null || s.prompt.isEmpty()) continue
                emit(rows, contributed, used, buildJsonObject {
                    put("messages", messages(s.prompt + PromptMessage("assistant", target)))
                }, s)
            }
            FeedbackExportFormat.PREFERENCE -> {
                // Explicit corrections first.
                for (s in ordered) {
                    val correction = s.correction?.takeIf { it.isNotBlank() } ?: continue
                    // A correction equal to the output gives no contrast, so it makes no pair.
                    if (s.verdict != Verdict.BAD || correction == s.output || s.prompt.isEmpty()) continue
                    emit(rows, contributed, used, preferenceRow(s.prompt, correction, s.output), s)
                }
                // Then GOOD-vs-BAD contrast within the same prompt.
                val byPrompt = ordered
                    .filter { it.prompt.isNotEmpty() }
                    .groupBy { it.prompt }
                for ((prompt, group) in byPrompt) {
                    val good = group.filter { it.verdict == Verdict.GOOD }
                    val bad = group.filter { it.verdict == Verdict.BAD }
                    // Every GOOD output pairs with every BAD one: 2 GOOD and 3 BAD samples give up
                    // to 6 rows.
                    for (g in good) for (b in bad) {
                        if (g.output == b.output) continue
                        emit(rows, contributed, used, preferenceRow(prompt, g.output, b.output), g, b)
                    }
                }
            }
        }

        return FeedbackExport(
            format = format,
            jsonl = if (rows.isEmpty()) "" else rows.joinToString("\n", postfix = "\n"),
            rows = rows.size,
            usedSampleIds = used.toList(),
            skipped = ordered.count { it !in contributed },
        )
    }

    private fun preferenceRow(prompt: List<PromptMessage>, chosen: String, rejected: String): JsonObject =
        buildJsonObject {
            put("prompt", messages(prompt))
            put("chosen", messages(listOf(PromptMessage("assistant", chosen))))
            put("rejected", messages(listOf(PromptMessage("assistant", rejected))))
        }

    /** Encodes messages as a JSON array of `{ "role", "content" }` objects. */
    private fun messages(list: List<PromptMessage>): JsonArray =
        JsonArray(list.map {
            // The linked map keeps "role" before "content" in every encoded message.
            JsonObject(linkedMapOf("role" to JsonPrimitive(it.role), "content" to JsonPrimitive(it.content)))
        })

    private fun emit(
        rows: MutableSet<String>,
        contributed: MutableSet<ModelTestSample>,
        used: MutableSet<Long>,
        row: JsonObject,
        vararg from: ModelTestSample,
    ) {
        rows += LineJson.encodeToString(JsonObject.serializer(), row)
        // Samples count as contributed even when their row was a duplicate. Null ids are not
        // listed in the used ids.
        from.forEach { contributed += it; used += it.id ?: return@forEach }
    }
}
