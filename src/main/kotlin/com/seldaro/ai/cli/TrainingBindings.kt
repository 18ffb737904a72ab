package com.seldaro.ai.cli

import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.NoopLocalModelRegistry
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.controller.DesktopTrainingController
import com.seldaro.ai.training.probe.CapabilityService

import org.koin.core.Koin

/**
 * Resolves the training engines from the root scope of the in-process Koin graph.
 *
 * A missing binding is reported as a structured [CliFailure] naming what is absent, never as a
 * resolver crash.
 */
internal object TrainingBindings {

    /**
     * Prefers a desktop controller when one is bound and falls back to the plain interface, so
     * either binding lets the command run.
     */
    fun controller(graph: Koin): TrainingController =
        graph.getOrNull<DesktopTrainingController>()
            ?: graph.getOrNull<TrainingController>()
            ?: throw CliFailure(unbound("training controller"))

    /** The desktop job runtime, or a usage error naming the remedy. */
    fun desktop(graph: Koin): DesktopTrainingController =
        graph.getOrNull<DesktopTrainingController>()
            ?: graph.getOrNull<TrainingController>() as? DesktopTrainingController
            ?: throw CliFailure(unbound("desktop training controller (the job runtime)"))

    fun registry(graph: Koin): LocalModelRegistry {
        // A missing binding and the no-op instance fail with the same error, so callers cannot
        // tell the two apart.
        val registry = graph.getOrNull<LocalModelRegistry>()
            ?: throw CliFailure(unbound("local model registry"))
        // The no-op registry counts as no registry at all.
        if (registry === NoopLocalModelRegistry) throw CliFailure(unbound("local model registry"))
        return registry
    }

    fun router(graph: Koin): InferenceRouter =
        graph.getOrNull<InferenceRouter>()
            ?: throw CliFailure(unbound("inference router"))

    fun capabilityService(graph: Koin): CapabilityService =
        graph.getOrNull<CapabilityService>()
            ?: throw CliFailure(unbound("capability service (host probes)"))

    /**
     * Every missing engine shares the code `training_unavailable`, so callers can branch on that
     * alone; only the engine named in the message differs.
     */
    private fun unbound(what: String): CliError = CliError(
        code = "training_unavailable",
        message = "This build's in-process graph binds no $what, so `--local` cannot run this command.",
        hint = "Run it against the desktop app or `nimbus serve` (drop --local, or pass --remote), or " +
            "use a Nimbus AI build that ships the training runtime.",
    )
}
