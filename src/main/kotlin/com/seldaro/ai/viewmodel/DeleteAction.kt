package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.TrainingController

/** Deletes the job's run files; registered models are kept. */
class DeleteAction : ViewModelAction {
    override suspend operator fun invoke(c: TrainingController, id: String): String {
        val deleted = c.delete(id)
        // A false result from delete is reported as nothing to delete, not as an error.
        return if (deleted) "Run files deleted; registered models were kept." else "Nothing to delete."
    }
}
