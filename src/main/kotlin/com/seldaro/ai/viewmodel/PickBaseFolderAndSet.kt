package com.seldaro.ai.viewmodel

import com.seldaro.ai.platform.FileSystem

/** Pick a base-model folder and set it as the base path. */
internal suspend fun TrainingWizardViewModel.pickBaseFolderAndSet(fs: FileSystem) {
    // A null pick returns early, keeping the current base path.
    val path = fs.pickDirectory("Choose a Hugging Face model folder (config.json + safetensors)") ?: return
    dispatch(WizardAction.SetPathBase(path))
}
