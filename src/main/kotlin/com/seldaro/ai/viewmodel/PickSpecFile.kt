package com.seldaro.ai.viewmodel

import com.seldaro.ai.platform.FileSystem

/** Open an authored spec from the host filesystem.*/
internal suspend fun TrainingWizardViewModel.pickSpecFile(fs: FileSystem) {
    // A null pick returns early and leaves the wizard state untouched.
    val path = fs.pickFile("Import a training spec (JSON)", listOf("json")) ?: return
    openSpecPath(path)
}
