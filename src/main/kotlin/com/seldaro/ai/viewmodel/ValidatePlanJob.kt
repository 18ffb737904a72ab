package com.seldaro.ai.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * The Review step's server validation: optionally debounce, validate the
 * latest canonical spec, and keep the result only if the wizard is still on
 * [host], so a stale run never overwrites a newer report.
 */
internal class ValidatePlanJob(
    private val debounce: Boolean,
    private val viewModel: TrainingWizardViewModel,
    private val host: TrainingHost,
) {
    suspend fun run() {
        if (debounce) delay(viewModel.validateDebounceMillis)
        // Read after the debounce so the latest edit is validated. The same snapshot is stored as
        // validatedCanonicalJson, tying the report to exactly what was checked.
        val canonical = viewModel._state.value.canonicalJson
        viewModel._state.update { it.copy(validation = Loadable.Loading) }
        val result = runCatchingCancellable {
            viewModel.controllerFor(host).validate(canonical, true)
        }.fold(
            onSuccess = { Loadable.Ready(it) },
            onFailure = { e -> Loadable.Failed(failureOf(e)) },
        )
        // The host may change while validate suspends; a result for an older host is dropped.
        viewModel._state.update {
            if (it.host != host) it
            else it.copy(validation = result, validatedCanonical = canonical)
        }
    }
}
