package com.seldaro.ai.training.controller

import com.seldaro.ai.engine.ModelInstallId
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobRecord
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Assembles a complete `export.json`, either for a train run's export
 * (from the run's spec) or for the direct-HF-dir conversion path
 * (from a local model record and a convert request).
 *
 * Defaults:
 *   - `verify`: omitted when unset;
 *   - `calibration`: `run_eval` for train-run exports, bundled
 *     `calibration-v1` for the direct-HF-dir path;
 *   - `reference`: `auto`.
 */
internal object ExportJob {

    /** The exportable subset: GGUF targets plus `gguf_lora` (adapter export). */
    val EXPORT_ARTIFACTS = listOf(
        "gguf_f16", "gguf_bf16", "gguf_q8_0", "gguf_q6_k", "gguf_q5_k_m", "gguf_q4_k_m", "gguf_lora",
    )

    /** Display names are cut to this many characters. */
    private const val MAX_DISPLAY_NAME = 80

    /** Keys of a verify block that are passed on; all others are dropped. */
    private val VERIFY_KEYS = setOf("parity", "max_f16_log_ppl_delta", "max_quant_ppl_ratio", "tokenizer_roundtrip")

    /**
     * The artifact list to hand the runner: the spec's `output.artifacts`
     * that are exportable, in the spec's order and without duplicates;
     * a default list is used when the spec has no artifact array.
     */
    fun exportArtifacts(spec: JsonObject?): List<String> {
        // A missing or non-array artifacts field gets the default list. Its "adapter" entry is not
        // exportable and is filtered out below, so the default yields only gguf_q4_k_m.
        val requested = (spec?.let { obj(it, "output") }?.get("artifacts") as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content }
            ?: listOf("adapter", "gguf_q4_k_m")
        // Bare names such as "q4_k_m" are dropped here, not prefixed as in normalise. An empty
        // array gives an empty list, which runExport rejects.
        return requested.filter { it in EXPORT_ARTIFACTS }.distinct()
    }

    /**
     * Checks that at least one artifact is requested and that every one
     * (with or without the `gguf_` prefix) is exportable; `gguf_lora` is
     * only accepted when [allowLora] is set.
     *
     * @throws TrainingException kind `spec_invalid`, http 400, naming the offenders.
     */
    fun validateArtifacts(artifacts: List<String>, allowLora: Boolean) {
        val offenders = artifacts.filter { a ->
            val t = if (a.startsWith("gguf_")) a else "gguf_$a"
            // Names are prefixed before the lookup, so a bare "lora" is also refused when
            // allowLora is false.
            t !in EXPORT_ARTIFACTS || (!allowLora && t == "gguf_lora")
        }
        if (artifacts.isEmpty() || offenders.isNotEmpty()) {
            // The suggested choices leave out gguf_lora whenever it would itself be refused.
            val choices = EXPORT_ARTIFACTS.filterNot { !allowLora && it == "gguf_lora" }
            val why = if (artifacts.isEmpty()) {
                "at least one artifact is required"
            } else {
                "unknown or unsupported artifact(s): ${offenders.joinToString()}; " +
                    "choose from ${choices.joinToString()}"
            }
            throw TrainingException(
                code = "spec_invalid",
                message = why,
                status = 400,
            )
        }
    }

    /** Accepts both `gguf_q4_k_m` and bare `q4_k_m`. */
    fun normalise(artifacts: List<String>): List<String> =
        artifacts.map { if (it.startsWith("gguf_")) it else "gguf_$it" }.distinct()

    /**
     * The full export.json for a train-run export; every value derives
     * from the record, the spec and the run directory.
     *
     * @throws TrainingException kind `not_retryable` if the spec asks for no
     *   exportable artifact.
     */
    fun runExport(record: TrainingJobRecord, spec: JsonObject?, run: RunDirLayout): JsonObject {
        val artifacts = exportArtifacts(spec)
        // The list depends only on the spec, so retrying with the same spec gives the same empty
        // result.
        if (artifacts.isEmpty()) {
            throw TrainingException(
                code = "not_retryable",
                message = "the spec of ${record.id} asks for no GGUF artifact",
            )
        }
        val output = spec?.let { obj(it, "output") }
        // output.display_name wins over the top-level name. A blank but present display_name does
        // not fall back to name, and it is then omitted from the output.
        val displayName = output?.let { str(it, "display_name") } ?: spec?.let { str(it, "name") }
        return buildJsonObject {
            put("v", 1)
            putJsonObject("source") {
                put("kind", "run")
                put("job", record.id)
                put("run_dir", run.dir.path)
            }
            putJsonArray("artifacts") { artifacts.forEach { add(JsonPrimitive(it)) } }
            // The spec's task is passed through unchecked, unlike the HF-directory path.
            put("task", (output?.let { str(it, "task") }) ?: "chat")
            verifyBlock(output?.get("verify") as? JsonObject)?.let { put("verify", it) }
            putJsonObject("calibration") { put("source", "run_eval") }
            putJsonObject("reference") { put("engine", "auto") }
            putJsonObject("output") {
                put("id_prefix", runPrefix(record.id))
                displayName?.takeIf { it.isNotBlank() }?.let { put("display_name", it.take(MAX_DISPLAY_NAME)) }
                // Registration is on unless the spec explicitly says "false".
                put("register", (output?.get("register") as? JsonPrimitive)?.content != "false")
            }
        }
    }

    fun writeRunExport(record: TrainingJobRecord, spec: JsonObject?, run: RunDirLayout) {
        ControllerFiles.writeAtomically(run.exportJson, runExport(record, spec, run).toString())
    }

    /**
     * The export.json for converting an already-local HF model directory
     * into GGUF and registering the result.
     */
    fun hfDirExport(record: LocalModelRecord, request: ConvertModelRequest): JsonObject {
        // Prefixing happens before dedup, so "q4_k_m" and "gguf_q4_k_m" collapse into one entry.
        val artifacts = normalise(request.artifacts)
        // A null task or any task other than chat or completion becomes chat.
        val task = record.task?.takeIf { it == "chat" || it == "completion" } ?: "chat"
        // A blank display name falls back to the registry id.
        val name = record.displayName.takeIf { it.isNotBlank() } ?: record.id
        // The suffix is added before truncation, so a name of 80 or more characters loses "
        // (converted)" entirely.
        val display = "$name (converted)".take(MAX_DISPLAY_NAME)
        return buildJsonObject {
            put("v", 1)
            putJsonObject("source") {
                put("kind", "hf_dir")
                put("path", record.path)
                put("registry_id", record.id)
            }
            putJsonArray("artifacts") { artifacts.forEach { add(JsonPrimitive(it)) } }
            put("task", task)
            verifyBlock(request.verify)?.let { put("verify", it) }
            putJsonObject("calibration") {
                put("source", "bundled")
                put("name", "calibration-v1")
            }
            putJsonObject("reference") { put("engine", "auto") }
            putJsonObject("output") {
                put("id_prefix", record.id)
                put("display_name", display)
                put("register", true)
            }
        }
    }

    /** Explicit verify gates only; null when none of the known keys is set. */
    private fun verifyBlock(verify: JsonObject?): JsonObject? {
        if (verify == null) return null
        // Unknown keys are dropped. If none of the known keys survive, the verify block is omitted
        // rather than written as an empty object.
        val kept = verify.withoutNulls().filterKeys { it in VERIFY_KEYS }
        return if (kept.isEmpty()) null else JsonObject(kept)
    }

    /** The install-id prefix of a run: its install id with a dummy `x` suffix stripped. */
    fun runPrefix(jobId: String): String =
        ModelInstallId.forRun(jobId, "x").removeSuffix("__x")
}
