package com.seldaro.ai.training.probe

import com.seldaro.ai.training.ObjectiveMethods
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The trainer's capability report.
 *
 * Only the payload the app *does* something with is typed. [raw] keeps the full object, so a field
 * not typed here is never lost.
 */
data class ProbeReport(
    val raw: JsonObject,
    val backend: String?,
    val quick: Boolean,
    val trainerVersion: String?,
    val protocol: Int?,
    val python: String?,
    val device: ProbeDevice?,
    val packages: Map<String, String>,
    val checks: Map<String, ProbeCheck>,
    val methods: JsonObject?,
    val needsTritonPtxasPath: Boolean,
    val memoryTotalBytes: Long?,
    val memoryAvailableBytes: Long?,
    /** The cgroup's memory section, verbatim, or null when the report has none. */
    val memcg: JsonObject?,
) {
    /** A check the trainer actually ran and passed. */
    fun passed(check: String): Boolean = checks[check]?.passed == true

    /** Did the tiny real train step run on this host at all — on any objective/adapter. */
    val anyMicroTrainPassed: Boolean get() = checks.any { (k, v) -> k.startsWith("micro_train_") && v.passed }

    /**
     * The method matrix, with each refused pair's reason attached.
     *
     * The trainer's own reason string wins when it is present; otherwise the reason is
     * reconstructed from the micro-train checks.
     */
    fun methodMatrix(): Map<String, ObjectiveMethods> {
        val report = methods ?: return emptyMap()
        val trainerReasons = (report["reasons"] as? JsonObject)
            ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }
            ?.toMap().orEmpty()
        val out = mutableMapOf<String, ObjectiveMethods>()
        for ((objective, entry) in report) {
            // "reasons" sits beside the objectives in the same object, so it must not be read as
            // one.
            if (objective == "reasons") continue
            val obj = entry as? JsonObject ?: continue
            val adapters = buildMap {
                for ((adapter, flag) in obj) {
                    // "experimental" shares the adapter map but is an objective-level flag, read
                    // separately below.
                    if (adapter == "experimental") continue
                    (flag as? JsonPrimitive)?.booleanOrNull?.let { put(adapter, it) }
                }
            }
            val experimental = (obj["experimental"] as? JsonPrimitive)?.booleanOrNull == true
            // Every refused adapter of one objective gets the same trainer reason, because the
            // trainer's reasons are keyed by objective and not by adapter. Adapters that are true,
            // absent or not boolean get no reason.
            val reasons = adapters.filterValues { !it }.mapValues { (adapter, _) ->
                trainerReasons[objective] ?: failureReason(objective, adapter)
            }
            out[objective] = ObjectiveMethods(adapters, experimental, reasons)
        }
        return out
    }

    /**
     * Why an adapter came back `false`, from the checks that ran.
     *
     * sft is judged by the adapter's micro-train alone; other objectives also by their own.
     */
    private fun failureReason(objective: String, adapter: String): String {
        // For example, dpo with lora consults micro_train_dpo, then micro_train_lora. sft consults
        // only micro_train_lora, because its own check is the adapter's.
        val candidates = if (objective == "sft") listOf("micro_train_$adapter")
        else listOf("micro_train_$objective", "micro_train_$adapter")
        // A check that is absent counts as not run, not as failed, so it is handled on the empty
        // branch below.
        val failed = candidates.mapNotNull { name -> checks[name]?.takeIf { !it.passed }?.let { name to it } }
        // With nothing failed, list the checks that never ran. If every candidate ran and passed
        // yet the adapter is still false, fall back to a generic sentence.
        if (failed.isEmpty()) {
            val missing = candidates.filter { it !in checks }
            return if (missing.isNotEmpty()) {
                "${missing.joinToString()} did not run on this host"
            } else {
                "the $objective/$adapter micro-train did not pass on this host"
            }
        }
        // Several failures are joined with "; ". For example, errorClass "X" with no message gives
        // "micro_train_lora failed: X". With neither field, the entry is just "micro_train_lora
        // failed".
        return failed.joinToString("; ") { (name, check) ->
            val why = listOfNotNull(check.errorClass, check.message).joinToString(": ")
            "$name failed${if (why.isNotEmpty()) ": $why" else ""}"
        }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Parses [text] as a JSON object report, or null when it is not one. */
        fun parse(text: String): ProbeReport? {
            // Malformed JSON and valid JSON that is not an object (an array, a bare value) both
            // yield null rather than throwing.
            val obj = try {
                json.parseToJsonElement(text.trim()) as? JsonObject
            } catch (e: Exception) {
                null
            } ?: return null
            return fromJson(obj)
        }

        fun fromJson(obj: JsonObject): ProbeReport {
            val device = obj["device"] as? JsonObject
            val memory = obj["memory"] as? JsonObject
            // Non-object entries are dropped. A missing or non-boolean "passed" counts as not
            // passed.
            val checks = (obj["checks"] as? JsonObject)?.mapNotNull { (name, value) ->
                val c = value as? JsonObject ?: return@mapNotNull null
                name to ProbeCheck(
                    passed = c.bool("passed") == true,
                    seconds = (c["seconds"] as? JsonPrimitive)?.doubleOrNull,
                    errorClass = c.str("error_class"),
                    message = c.str("message"),
                )
            }?.toMap().orEmpty()
            // JSON null versions are dropped, so a package maps only to a real string.
            val packages = (obj["packages"] as? JsonObject)?.mapNotNull { (k, v) ->
                (v as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull?.let { k to it }
            }?.toMap().orEmpty()
            return ProbeReport(
                raw = obj,
                backend = obj.str("backend"),
                quick = obj.bool("quick") == true,
                trainerVersion = obj.str("trainer_version"),
                protocol = (obj["protocol"] as? JsonPrimitive)?.intOrNull,
                python = obj.str("python"),
                device = device?.let {
                    ProbeDevice(
                        kind = it.str("kind"),
                        name = it.str("name"),
                        computeCapability = it.str("compute_capability"),
                        isIntegrated = it.bool("is_integrated"),
                        torch = it.str("torch"),
                        cudaRuntime = it.str("cuda_runtime"),
                    )
                },
                packages = packages,
                checks = checks,
                methods = obj["methods"] as? JsonObject,
                needsTritonPtxasPath = obj.bool("needs_triton_ptxas_path") == true,
                memoryTotalBytes = (memory?.get("total_bytes") as? JsonPrimitive)?.longOrNull,
                memoryAvailableBytes = (memory?.get("available_bytes") as? JsonPrimitive)?.longOrNull,
                memcg = obj["memcg"] as? JsonObject,
            )
        }

        private fun JsonObject.str(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

        private fun JsonObject.bool(key: String): Boolean? =
            (this[key] as? JsonPrimitive)?.booleanOrNull
    }
}
