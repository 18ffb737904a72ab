package com.seldaro.ai.viewmodel

/** Maps each `parked_reason` token onto plain language. */
object ParkedReasons {
  /** How to resume a parked job. */
  const val REMEDY = "Resume it with the Resume button or `seldaro train run --resume <job>`."

  /** Plain-language explanation of why a job stopped. */
  fun describe(reason: String?): String =
    when (reason) {
      "no_checkpoint" -> "Paused: no checkpoint was saved yet, so it cannot resume automatically."
      "auto_resume_disabled" -> "Paused: automatic resume is off for this job."
      "repeated_resource_failure" ->
        "Paused: the last attempts ran out of memory; resuming as-is would fail again."
      "auto_resume_exhausted" -> "Paused: the automatic resume budget is used up."
      // A null reason means interrupted rather than parked, so it resumes on next start;
      // unrecognised tokens fall through and are shown verbatim.
      null -> "Interrupted: it resumes automatically when the app or `seldaro serve` next starts."
      else -> "Paused ($reason)."
    }
}
