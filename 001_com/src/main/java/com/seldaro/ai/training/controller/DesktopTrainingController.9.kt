package com.seldaro.ai.training.controller

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.platform.PathPolicy
import com.seldaro.ai.platform.redact
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.training.InspectDatasetRequest
import com.seldaro.ai.training.TrainerRuntime
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.ValidationReport
import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.SpecIssue
import com.seldaro.ai.training.spec.SpecValidator
import com.seldaro.ai.training.trainingJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import java.io.File

@StabilityInferred(parameters = 0)
class DesktopTrainingController constructor(
    private val config: DesktopTrainingConfig,
    private val runtime: TrainerRuntime,
    private val registry: LocalModelRegistry,
    private val pathPolicy: () -> PathPolicy,
    private val layout: TrainingLayout,
    private val datasetStore: DatasetStore,
) : TrainingController {

    override suspend fun validate(specJson: String, plan: Boolean): ValidationReport {
        // Local spec validation first; a failing spec is answered without the trainer.
        val local = SpecValidator.validate(specJson)
        if (!local.ok) return local.toReport()
        // Assumes a passing spec is a JSON object; anything else throws ClassCastException here.
        val spec = local.element as JsonObject
        // Host-side checks the app runs itself.
        val appIssues = SpecHostChecks(datasetStore, registry, pathPolicy).issues(spec)
        val specFile = layout.scratchFile("validate-", ".json")
        val caps = layout.scratchFile("capabilities-", ".json")
        val hostFile = layout.scratchFile("host-", ".json")
        try {
            // A failed capabilities probe is swallowed; the caps file is then never written and
            // --capabilities is left off.
            val capabilities = runCatching { capabilities(refresh = false) }.getOrNull()
            withContext(Dispatchers.IO) {
                specFile.writeText(specJson)
                if (capabilities != null) caps.writeText(trainingJson.encodeToString(CapabilityReport.serializer(), capabilities))
                hostFile.writeText(hostContext().toString())
            }
            val argv = buildList {
                add("validate"); add("--spec"); add(specFile.path); add("--host-checks")
                if (plan) add("--plan")
                if (capabilities != null) { add("--capabilities"); add(caps.path) }
                add("--allowed-roots"); add(hostFile.path)
            }
            // The plan pass gets a 5 min ceiling, the static checks 60 s.
            // No exit code and no timeout means the runtime is not provisioned: the result
            // stands on local and host issues plus a `runtime_not_provisioned` warning.
            val verdict = runtime.runShort(argv, timeoutMs = if (plan) 300_000L else 60_000L)
            // A timeout also leaves exitCode null, so this check must stay ahead of the timeout
            // branch or a slow trainer would be reported as not provisioned.
            if (verdict.exitCode == null && !verdict.timedOut) {
                val issues = local.issues + appIssues + SpecIssue(
                    path = "", code = "runtime_not_provisioned", severity = IssueSeverity.WARNING,
                    message = "the training runtime is not provisioned on this host: host checks " +
                        "ran without it; a provision job is queued when the job starts",
                    suggestedFix = "run `seldaro train setup` to provision it now")
                // ok is recomputed because host checks may add errors, while the added warning
                // never fails the report.
                return local.toReport().copy(
                    ok = issues.none { it.isError() }, issues = issues)
            }
            if (verdict.timedOut) {
                // A timeout maps to 504 and an unreadable answer to 502; both are retryable.
                throw TrainingException(
                    code = "trainer_crashed",
                    message = "the trainer's validate did not answer within " +
                        "${(if (plan) 300_000L else 60_000L) / 1000} s",
                    retryable = true,
                    httpStatus = 504)
            }
            // The whole trimmed stdout must be one ValidationReport; any extra output makes
            // decoding fail.
            val decoded = trainingJson.runCatching {
                decodeFromString(ValidationReport.serializer(), verdict.stdout.trim())
            }
            return decoded.getOrElse {
                // Only the last non-blank stderr line is kept, redacted and cut to 400 chars, or
                // empty if there is none.
                throw TrainingException(
                    code = "trainer_crashed",
                    message = "the trainer's validate answered exit ${verdict.exitCode} " +
                        "without a report: ${redact(verdict.stderrTail.lines().lastOrNull { it.isNotBlank() } ?: "").take(400)}",
                    retryable = true,
                    httpStatus = 502)
            }
        } finally {
            // Runs on every exit path, including the early not-provisioned return; deleting the
            // unwritten caps file just returns false.
            specFile.delete(); caps.delete(); hostFile.delete()
        }
    }

    override suspend fun inspectDataset(request: InspectDatasetRequest): DatasetReport =
        datasetStore.inspect(request, runtime, hostContext())

    /**
     * If the registry cannot be read, the host context is still built with no model records.
     */
    private fun hostContext(): JsonObject = RuntimeJson.hostContext(
        layout, config.modelsDir, pathPolicy(),
        runCatching { registry.records.value }.getOrDefault(emptyList()),
        hostName = config.hostName, os = config.os)

}
