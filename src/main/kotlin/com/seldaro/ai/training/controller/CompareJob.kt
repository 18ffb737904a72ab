/*
 * Runs a side-by-side comparison of two registered models over a short list of chat prompts. The
 * companion's resolveRequest validates the request and fills in the comparison target before the
 * request is stored in the run directory. run later reads that stored request back. For each
 * variant and prompt, run generates one reply and reports it three ways: as an owner event, as a
 * line in the samples file, and as a feedback record. It advances progress after each reply.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.trainingJson
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Generates a reply from both variants for each prompt of a compare request.
 * Each reply is emitted as a `sample` event, appended to the run's samples
 * file and recorded in the feedback store tagged with this job's id.
 */
class CompareJob(
    private val ctx: OwnerJobContext,
) {
    /**
     * Generates prompts × 2 replies one after another, so a failure part way through leaves the
     * earlier events, file lines and feedback records in place.
     */
    suspend fun run(): OwnerOutcome {
        // A missing request file yields a Failed outcome rather than an exception, whereas a
        // malformed one would throw from the decoder.
        val request =
            ControllerFiles.readObject(ctx.run.compareRequest)?.let {
                trainingJson.decodeFromString(CompareRequest.serializer(), it.toString())
            }
                ?: return OwnerOutcome.Failed(
                    "model_not_found",
                    "the compare request is missing from the run directory",
                )
        // resolveRequest always fills in compareTo, so this branch is reached only if the stored
        // request bypassed it.
        val compareTo =
            request.compareTo ?: return OwnerOutcome.Failed(
                "compare_target_missing",
                "no compare_to",
            )
        // Clamped again even though resolveRequest rejects out-of-range values. For example, a
        // null value becomes 256 and 900 becomes 512.
        val maxNew = (request.maxNewTokens ?: DEFAULT_MAX_NEW_TOKENS).coerceIn(1, 512)
        val generator = ctx.engine.deps.compareGenerator
        ctx.phase("generating")
        // Each prompt is answered once by each variant, so three prompts give a total of 6.
        val total = request.prompts.size.toLong() * 2
        var done = 0L
        // Every prompt runs against the model first, then every prompt runs against compareTo.
        for (variantId in listOf(request.model, compareTo)) {
            // The counterpart variant, stored as compareModelId so each feedback record names both
            // sides of the pair.
            val other = if (variantId == request.model) compareTo else request.model
            request.prompts.forEachIndexed { index, prompt ->
                val reply = generator.generate(variantId, prompt, maxNew)
                // The id is 1-based and the same for both variants, so the two replies to one
                // prompt can be paired by prompt_id.
                val promptId = "p${index + 1}"
                ctx.engine.appendOwner(
                    ctx.jobId,
                    ctx.attempt,
                    "sample",
                    buildJsonObject {
                        put("prompt_id", promptId)
                        put("variant", variantId)
                        // Only the event payload is capped. The samples file and the feedback
                        // record keep the full reply text.
                        put("text", truncateUtf8(reply.text, MAX_SAMPLE_BYTES))
                        put("tokens", reply.tokens)
                    },
                )
                appendSampleFile(promptId, variantId, prompt, reply)
                ctx.engine.deps.feedback.record(
                    ModelTestSample(
                        modelId = variantId,
                        compareModelId = other,
                        jobId = ctx.jobId,
                        source = "compare",
                        prompt = prompt,
                        output = reply.text,
                        createdAt = ctx.engine.nowMillis(),
                    ),
                )
                done += 1
                // The final flag becomes true only on the last reply, when done equals total.
                ctx.progress("samples", done, total, "items", done == total)
            }
        }
        return OwnerOutcome.Succeeded()
    }

    /**
     * Writes one JSON object per line, with the full prompt messages and the untruncated reply.
     * Appending means that lines from earlier calls on the same file are kept.
     */
    private fun appendSampleFile(
        promptId: String,
        variantId: String,
        prompt: List<PromptMessage>,
        reply: GeneratedText,
    ) {
        val file = ctx.run.samplesJsonl
        file.parentFile?.mkdirs()
        val line =
            buildJsonObject {
                put("prompt_id", promptId)
                put("variant", variantId)
                put(
                    "prompt",
                    buildJsonArray {
                        prompt.forEach { message ->
                            add(
                                buildJsonObject {
                                    put("role", message.role)
                                    put("content", message.content)
                                },
                            )
                        }
                    },
                )
                put("text", reply.text)
                put("tokens", reply.tokens)
            }
        file.appendText(line.toString() + "\n", Charsets.UTF_8)
    }

    companion object {
        /**
         * Validates a compare request and resolves its model and target
         * against the registry.
         *
         * Without an explicit `compare_to`, the target defaults to the
         * model's registered parent model, else to a runnable converted base
         * built from the same `hf:` base reference.
         */
        suspend fun resolveRequest(
            request: CompareRequest,
            registry: LocalModelRegistry,
        ): CompareRequest {
            // Between 1 and 8 prompts are allowed. Each failure here is a 400 before any model
            // lookup happens.
            if (request.prompts.isEmpty() || request.prompts.size > 8) {
                throw TrainingException(
                    "spec_invalid",
                    "a compare needs 1..8 prompts (got ${request.prompts.size})",
                    status = 400,
                )
            }
            if (request.prompts.any { it.isEmpty() }) {
                throw TrainingException("spec_invalid", "every prompt needs at least one message", status = 400)
            }
            request.maxNewTokens?.let {
                if (it !in 1..512) {
                    throw TrainingException("spec_invalid", "max_new_tokens must be 1..512", status = 400)
                }
            }
            val model = requireRunnable(registry, request.model)
            // The default target is looked up only when compareTo is absent. An explicit target is
            // used as given, then checked for being runnable.
            val target = request.compareTo ?: defaultCompareTo(model, registry)
            requireRunnable(registry, target)
            // Checked after both lookups succeed, so an unknown target reports model_not_found
            // rather than this error.
            if (target == model.id) {
                throw TrainingException("compare_target_missing", "compare_to is the model itself", status = 422)
            }
            // The returned copy carries the record's id and a non-null compareTo, which is what
            // run expects to read back.
            return request.copy(model = model.id, compareTo = target)
        }

        suspend fun defaultCompareTo(
            model: LocalModelRecord,
            registry: LocalModelRegistry,
        ): String {
            // The parent is accepted here if it is merely registered. Its kind is checked
            // afterwards by requireRunnable in resolveRequest.
            val lineage = model.lineage
            // Prefer the parent model while it is still registered…
            lineage?.parentModelId?.let { parent ->
                if (registry.get(parent) != null) return parent
            }
            // …otherwise a runnable converted base built from the same hf: reference.
            val baseRef = lineage?.baseRef
            // Only hf: references are matched. The first record in registry order that satisfies
            // all three conditions wins.
            if (baseRef != null && baseRef.startsWith("hf:")) {
                registry.records.value
                    .firstOrNull { it.id.startsWith(BASE_PREFIX) && it.isRunnableGguf() && it.lineage?.baseRef == baseRef }
                    ?.let { return it.id }
            }
            throw TrainingException(
                "compare_target_missing",
                "no default comparison target for ${model.id}: it records no parent model and no converted base",
                hint = FailureCodes.remedy("compare_target_missing"),
                status = 422,
            )
        }

        private suspend fun requireRunnable(
            registry: LocalModelRegistry,
            id: String,
        ): LocalModelRecord {
            val record =
                registry.get(id)
                    ?: throw TrainingException("model_not_found", "no model $id is registered", status = 404)
            // Only the MODEL and ADAPTER_GGUF kinds pass. Any other kind gives a 409 naming its
            // wire form.
            if (record.kind != ModelKind.MODEL && record.kind != ModelKind.ADAPTER_GGUF) {
                throw TrainingException(
                    "registry_kind_mismatch",
                    "${record.id} is a ${record.kind.wire}; only GGUF models can be compared (convert it first)",
                    status = 409,
                )
            }
            return record
        }

        /** Id prefix of converted base models in the registry. */
        private const val BASE_PREFIX = "base__"

        const val DEFAULT_MAX_NEW_TOKENS = 256

        /** Maximum UTF-8 size of the sample text carried in an event payload. */
        const val MAX_SAMPLE_BYTES = 4096

        /**
         * Returns text unchanged when it fits. Otherwise it cuts at maxBytes and steps back so
         * that no multi-byte character is split.
         */
        fun truncateUtf8(
            text: String,
            maxBytes: Int,
        ): String {
            val bytes = text.toByteArray(Charsets.UTF_8)
            if (bytes.size <= maxBytes) return text
            // bytes[end] is the first byte that would be dropped. For example, "aé" encodes to 61
            // C3 A9; with maxBytes 2, bytes[2] is the continuation byte A9, so end backs up to 1
            // and the result is "a".
            var end = maxBytes
            // Back up to a character boundary (UTF-8 continuation bytes are 10xxxxxx).
            while (end > 0 && (bytes[end].toInt() and 0xC0) == 0x80) end--
            return String(bytes, 0, end, Charsets.UTF_8)
        }
    }
}
