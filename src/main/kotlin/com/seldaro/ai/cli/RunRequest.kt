package com.seldaro.ai.cli

import com.seldaro.ai.training.ResumeOverrides

/** What a `run` should execute: a new spec, or a resumed job. */
internal sealed interface RunRequest {
    data class Start(val specJson: String) : RunRequest

    /**
     * Overrides are optional; null means none were given for this resume.
     */
    data class Resume(val jobId: String, val overrides: ResumeOverrides?) : RunRequest
}
