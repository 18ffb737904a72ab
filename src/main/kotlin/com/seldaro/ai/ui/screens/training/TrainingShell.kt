/*
 * Builds the training entries for the command palette and picks the job that the show and cancel
 * commands act on. Each command except the disabled case posts a TrainingRequest and then opens
 * the training screen. Jobs are read through a supplier when a command runs, not when the list is
 * built, so the commands see the current jobs. Show and cancel fall back to opening the screen
 * with no request when no job is active.
 */
package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.commands.PaletteCommand
import com.seldaro.ai.training.JobState

public object TrainingShell {
    // Prefers a job that is in progress; falls back to the first queued one.
    public fun activeJob(jobs: List<com.seldaro.ai.training.TrainingJobSummary>): com.seldaro.ai.training.TrainingJobSummary? { return jobs.firstOrNull<com.seldaro.ai.training.TrainingJobSummary>({ it: com.seldaro.ai.training.TrainingJobSummary -> it.state == JobState.RUNNING || it.state == JobState.STARTING || it.state == JobState.STOPPING || it.state == JobState.FINALIZING }) ?: jobs.firstOrNull<com.seldaro.ai.training.TrainingJobSummary>({ it: com.seldaro.ai.training.TrainingJobSummary -> it.state == JobState.QUEUED }) }
    public fun paletteCommands(enabled: Boolean, jobs: () -> List<com.seldaro.ai.training.TrainingJobSummary>, openTraining: () -> Unit): List<PaletteCommand> {
        // When disabled, no training commands appear in the palette.
        if (!enabled) return emptyList<PaletteCommand>()
        // The request is posted before the screen is opened.
        val open: (com.seldaro.ai.ui.screens.training.TrainingRequest) -> Unit = { request: com.seldaro.ai.ui.screens.training.TrainingRequest ->
            TrainingRequests.post(request)
            openTraining()
        }
        return listOf<PaletteCommand>(PaletteCommand("action.training_start", "Start training\u2026", group = "Actions", keywords = "train fine-tune finetune lora wizard model") { open.invoke(TrainingRequest.NewTraining) }, PaletteCommand("action.model_import", "Import model\u2026", group = "Actions", keywords = "gguf byom bring your own model hugging face folder import") { open.invoke(TrainingRequest.ImportModel) }, PaletteCommand("action.training_show", "Show running training", group = "Actions", keywords = "training job progress status") { activeJob(jobs.invoke())?.let<com.seldaro.ai.training.TrainingJobSummary, Unit>({ job: com.seldaro.ai.training.TrainingJobSummary ->
        open.invoke(TrainingRequest.OpenJob(job.id))
    }) ?: openTraining.invoke() }, PaletteCommand("action.training_cancel", "Cancel training\u2026", group = "Actions", keywords = "stop training job checkpoint") {
        // With no active job, cancel posts nothing and only opens the training screen.
        activeJob(jobs.invoke())?.let<com.seldaro.ai.training.TrainingJobSummary, Unit>({ job: com.seldaro.ai.training.TrainingJobSummary ->
            open.invoke(TrainingRequest.CancelJob(job.id))
        }) ?: openTraining.invoke()
    })
    }
}
