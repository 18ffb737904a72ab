package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.spec.SpecLenses

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

/**
 * Resolve [repo]@[revision] to a commit. On success, auto-pin the resolved sha into the draft;
 * on error, surface the error.
 */
internal suspend fun TrainingWizardViewModel.resolveRevisionState(
    repo: String,
    revision: String?,
    lookup: HubLookup,
) {
    // Cancellation is rethrown; any other exception becomes a failed result.
    val outcome = try {
        Result.success(lookup.lookup(repo, revision))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
    val resolved = outcome.getOrNull()
    // Covers both a thrown lookup and a lookup that returned null.
    if (resolved == null) {
        val err = outcome.exceptionOrNull()
        // With no exception message, the fallback shows main when revision is null.
        val message = err?.message
            ?: "The Hub returned no commit for $repo@${revision ?: "main"} — check the repo and revision."
        _state.update {
            it.copy(
                hub = HubLookupState.Failed(message),
            )
        }
        return
    }
    // Auto-pin the resolved sha only if the base repo is still the one we resolved (so a mid-flight
    // base change is never clobbered).
    val currentRepo = _state.value.draft[SpecLenses.BASE_REPO]?.trim()
    if (currentRepo == repo) {
        dispatch(WizardAction.PinRevision(resolved.sha))
    }
    // Resolved is recorded even when the pin was skipped because the base repo changed.
    _state.update {
        it.copy(
            hub = HubLookupState.Resolved(resolved),
        )
    }
}
