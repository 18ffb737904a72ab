package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ProvisionProgress
import java.sql.SQLException
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonPrimitive

/**
 * `provision` / `install_llama_runtime`: drive an owner's runtime
 * provisioning Flow to `done`/`failed`.
 *
 * Progress translation: `step` → phase transition + a log line,
 * `transfer` → progress, `warning` → a job warning, `done` → success,
 * `failed` → code + message (plus the redacted stderr tail the provisioner
 * may have gathered).
 */
internal class ProvisionJob(private val ctx: OwnerJobContext) {

    /** Returns the collected failure when a provisioning Flow reports one,
     *  success otherwise. Capabilities are invalidated on every exit. */
    suspend fun run(): OwnerOutcome {
        val request = ControllerFiles.readObject(ctx.run.provisionRequest)
        // A profile that is not a string becomes null.
        val profile = (request?.get("profile") as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
        // Both a JSON boolean true and the string "true" turn the build on.
        val buildLlama = (request?.get("build_llama_cpp") as? JsonPrimitive)
            ?.content == "true"
        val deps = ctx.engine.deps

        try {
            // Stage 1 — base runtime.
            follow(deps.runtime.provision(profile))?.let { failure ->
                return failure
            }

            // Stage 2 — llama.cpp: built from source when requested,
            // otherwise the toolchain is ensured.
            val toolchainFlow = if (buildLlama) {
                deps.llamaSourceBuild?.build()
                    ?: return OwnerOutcome.Failed(
                        "llama_runtime_missing",
                        "--build-llama-cpp is not available in this build (no llama.cpp source-build step is wired)",
                    )
            } else {
                deps.llamaToolchain?.ensure()
            } ?: return OwnerOutcome.Succeeded()
            return follow(toolchainFlow) ?: OwnerOutcome.Succeeded()
        } catch (e: SQLException) {
            // A job-store write that fails (a step's phase change) ends the job as failed instead
            // of leaving it running.
            return OwnerOutcome.Failed("internal_error", "the job store failed: ${e.message}")
        } finally {
            // Runs on every return and on exceptions, failures included.
            ctx.engine.invalidateCapabilities()
        }
    }

    /** Collect [flow] until done/failed; null on success, the reserved
     *  failure otherwise. */
    private suspend fun follow(flow: Flow<ProvisionProgress>): OwnerOutcome.Failed? {
        var failure: OwnerOutcome.Failed? = null
        var done = false
        flow.collect { progress ->
            when (progress) {
                is ProvisionProgress.Step -> {
                    ctx.phase(progress.name)
                    progress.message?.let { ctx.log("step ${progress.index}/${progress.total} ${progress.name}: $it") }
                }

                is ProvisionProgress.Transfer ->
                    ctx.progress(progress.what, progress.done, progress.total, progress.unit)

                is ProvisionProgress.Warning ->
                    ctx.warning(progress.code, progress.message)

                is ProvisionProgress.Done -> done = true

                is ProvisionProgress.Failed -> {
                    val tail = progress.stderrTail?.takeIf { it.isNotBlank() }
                        ?.let { raw ->
                            "\n" + raw.lines().joinToString("\n") { JobLogReader.redactLine(it) }.takeLast(MAX_TAIL)
                        }
                        .orEmpty()
                    // Collection goes on after a failure, so a later Failed replaces an earlier
                    // one.
                    failure = OwnerOutcome.Failed(progress.code, progress.message + tail)
                }
            }
        }
        failure?.let { return it }
        // A Flow that ends without reporting done or failed still counts as a failure, not a
        // success.
        if (!done) return OwnerOutcome.Failed("download_failed", "provisioning stopped without reporting done or failed")
        return null
    }

    private companion object {
        const val MAX_TAIL = 4000
    }
}
