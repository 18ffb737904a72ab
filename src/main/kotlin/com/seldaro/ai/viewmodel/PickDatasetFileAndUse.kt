package com.seldaro.ai.viewmodel

import com.seldaro.ai.platform.FileSystem

/** Pick the dataset .jsonl and use it as the dataset path. */
internal suspend fun TrainingWizardViewModel.pickDatasetFileAndUse(fs: FileSystem) {
    // A null pick returns early, keeping the current dataset path.
    val path = fs.pickFile("Choose a training dataset (.jsonl)", listOf("jsonl")) ?: return
    useDatasetPath(path)
}
