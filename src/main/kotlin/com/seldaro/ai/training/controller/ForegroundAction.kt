/*
 * Models foreground requests as a sealed type, so a when over ForegroundAction needs no else
 * branch. Each case holds only its own payload and reports its command through a getter.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.ConvertModelRequest
import com.seldaro.ai.training.ModelImportRequest
import com.seldaro.ai.training.ResumeOverrides

/** Operations run in the foreground, each tagged with the CLI command it stands for. */
sealed interface ForegroundAction {
    val command: String

    data class Start(
        val specJson: String,
        val idempotencyKey: String? = null,
        val submittedBy: String = "cli",
    ) : ForegroundAction {
        /**
         * Being a getter outside the constructor, command is left out of the generated equals,
         * hashCode and toString.
         */
        override val command: String get() = "train run"
    }

    data class Resume(val jobId: String, val overrides: ResumeOverrides? = null) : ForegroundAction {
        /**
         * Shares the train run label with Start; only the suffix tells a resumed run apart.
         */
        override val command: String get() = "train run --resume"
    }

    data class Setup(val profile: String? = null, val buildLlamaCpp: Boolean = false) : ForegroundAction {
        override val command: String get() = "train setup"
    }

    data class Import(val request: ModelImportRequest) : ForegroundAction {
        override val command: String get() = "model import"
    }

    data class Convert(val request: ConvertModelRequest) : ForegroundAction {
        override val command: String get() = "model convert"
    }

    data class Compare(val request: CompareRequest) : ForegroundAction {
        override val command: String get() = "model compare"
    }
}
