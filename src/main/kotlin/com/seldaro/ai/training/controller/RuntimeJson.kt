package com.seldaro.ai.training.controller

import com.seldaro.ai.training.runtime.TrainingLayout
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.platform.PathPolicy
import com.seldaro.ai.runtime.LlamaPaths
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.ResumeOverrides
import com.seldaro.ai.training.TrainerLaunch
import com.seldaro.ai.training.trainingJson
import com.seldaro.ai.training.lease.GpuLeaseLocation
import com.seldaro.ai.util.sha256Hex
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Typed builders for the two runtime documents: the host context (host facts) and the
 * per-attempt runtime JSON (host context + attempt facts + policy). Everything is
 * JsonObject construction; no raw string interpolation.
 */
object RuntimeJson {
    // "macos" | "linux" | "windows" | "other"
    fun osName(os: DesktopOs): String = when (os) {
        DesktopOs.MACOS -> "macos"
        DesktopOs.LINUX -> "linux"
        DesktopOs.WINDOWS -> "windows"
        DesktopOs.OTHER -> "other"
    }

    /**
     * Host facts: the training layout paths, the local model registry (merged HF models and
     * adapters), and the full PathPolicy as allowed_roots/deny.
     */
    fun hostContext(
        layout: TrainingLayout,
        modelsDir: File,
        policy: PathPolicy,
        records: List<LocalModelRecord>,
        hostName: String,
        os: DesktopOs,
    ): JsonObject = buildJsonObject {
        put("v", 1)
        put("host", hostName)
        put("os", osName(os))
        put("training_root", layout.root.path)
        put("hf_home", layout.hfHome.path)
        put("bases_dir", layout.basesDir.path)
        put("datasets_dir", layout.datasetsDir.path)
        putJsonObject("registry") {
            // This path is made absolute, while the layout paths above are written as given.
            put("models_dir", modelsDir.absolutePath)
            putJsonObject("merged_hf") {
                // Records are keyed by id, so a later record with a duplicate id replaces the
                // earlier one.
                for (r in records) if (r.kind == ModelKind.MERGED_HF) put(r.id, r.path)
            }
            putJsonObject("adapters") {
                for (r in records) if (r.kind == ModelKind.ADAPTER_PEFT || r.kind == ModelKind.ADAPTER_MLX) {
                    putJsonObject(r.id) { put("path", r.path); put("kind", r.kind.wire) }
                }
            }
        }
        putJsonArray("allowed_roots") { for (root in policy.roots) add(JsonPrimitive(root.toString())) }
        putJsonArray("deny") { for (rule in policy.denyRules) add(JsonPrimitive(rule.path)) }
    }

    /**
     * The per-attempt runtime JSON: host context (without its "v") + attempt facts.
     * capabilities_sha256 hashes the serialized [report]. [specRuntime] is the spec's runtime
     * block. [heartbeatSeconds] is the heartbeat interval written to the watchdog block.
     */
    fun forAttempt(
        host: JsonObject,
        jobId: String,
        attempt: Int,
        backend: String?,
        profile: String?,
        launch: TrainerLaunch?,
        llama: LlamaPaths?,
        gpuLease: GpuLeaseLocation?,
        gpuWaitSeconds: Long,
        report: CapabilityReport?,
        specRuntime: JsonObject?,
        overrides: ResumeOverrides?,
        heartbeatSeconds: Long,
    ): JsonObject {
        val reportDoc = report?.let {
            trainingJson.encodeToString(com.seldaro.ai.training.CapabilityReport.serializer(), it)
        }
        // Falls back to "watchdog" when there is no report or the report names no guard.
        val guard = report?.memory?.guard ?: "watchdog"
        // The report's persisted reserve when present; otherwise the default reserve derived
        // from the reported total memory (if any).
        val reserve = report?.memory?.reserveBytes ?: CapabilityReport.defaultReserveBytes(report?.memory?.totalBytes)
        // Only a value that parses as a whole number is used. A string such as "8G" or a
        // fractional value leaves the limit null.
        val limitBytes = (specRuntime?.get("memory_limit_bytes") as? JsonPrimitive)?.longOrNull
        // False when there is no report. Otherwise it is true if any accelerator reports the check
        // as true.
        val ptxas = report?.accelerators?.any { ctx ->
            ctx.checks["needs_triton_ptxas_path"] == true
        } ?: false
        return buildJsonObject {
            put("v", 1)
            put("job", jobId)
            put("attempt", attempt)
            // Every host entry except its "v" is copied, so the attempt document keeps its own "v"
            // of 1.
            for ((k, v) in host) if (k != "v") put(k, v)

            put("backend", backend)
            put("profile", profile)
            putJsonObject("llama") {
                // Paths from the launch take precedence over the separate llama argument. When
                // both are null, each key is still written, with a JSON null value.
                put("tag", (launch?.llama ?: llama)?.tag)
                put("bin_dir", (launch?.llama ?: llama)?.binDir)
                put("lib_dir", (launch?.llama ?: llama)?.libDir)
                put("src_dir", (launch?.llama ?: llama)?.srcDir)
                put("convert_python", (launch?.llama ?: llama)?.convertPython)
            }
            putJsonObject("gpu_lease") {
                put("path", gpuLease?.path?.path)
                put("scope", gpuLease?.scope?.wire)
                put("wait_seconds", gpuWaitSeconds)
            }
            putJsonObject("memory") {
                put("guard", guard)
                put("limit_bytes", limitBytes)
                put("floor_bytes", reserve)
                put("raise_oom_score_adj", true)
            }
            putJsonObject("watchdog") { put("heartbeat_seconds", heartbeatSeconds) }
            // Hashes the exact encoded string, so any change to trainingJson's output settings
            // changes the hash. It is null when there is no report.
            put("capabilities_sha256", reportDoc?.let { sha256Hex(it) })
            put("needs_triton_ptxas_path", ptxas)
            put("lock_sha256", launch?.lockSha256)
            // The block is omitted when overrides are null or empty. Inside it, only the non-null
            // fields are written.
            if (overrides != null && !overrides.isEmpty()) {
                putJsonObject("resume_overrides") {
                    overrides.perDeviceBatchSize?.let { put("per_device_batch_size", it) }
                    overrides.gradientAccumulationSteps?.let { put("gradient_accumulation_steps", it) }
                }
            }
        }
    }

    // CUDA_VISIBLE_DEVICES value from the spec runtime block ("0,1"), or null when unpinned.
    fun cudaVisibleDevices(specRuntime: JsonObject?): String? {
        val devices = specRuntime?.get("devices") as? JsonArray ?: return null
        // Entries that are not whole numbers are silently dropped. For example, [0, "x", 1] gives
        // "0,1", while [] or an array of only non-numbers gives null.
        val ids = devices.mapNotNull { (it as? JsonPrimitive)?.longOrNull }
        return ids.joinToString(",").ifEmpty { null }
    }

    // True when the base model or the train/eval dataset names "hf" as its source.
    fun namesHfSource(spec: JsonObject?): Boolean {
        if (spec == null) return false
        fun source(element: JsonElement?) =
            ((element as? JsonObject)?.get("source") as? JsonPrimitive)?.content
        val dataset = spec["dataset"] as? JsonObject
        // Only an exact "hf" string counts. Missing keys or non-object values give false.
        return source(spec["base_model"]) == "hf" || source(dataset?.get("train")) == "hf" ||
            source(dataset?.get("eval")) == "hf"
    }
}
