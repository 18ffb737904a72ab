/*
 * Lists the base-model picker tabs with their display labels, and maps a stored source value back
 * to the tab that shows it.
 */
package com.seldaro.ai.ui.screens.training.wizard

enum class BaseTab(val label: String) {
    RECOMMENDED("Recommended"),
    HUGGING_FACE("Hugging Face"),
    LOCAL_FOLDER("Local folder"),
    MY_MODELS("My models"),
    ;

    companion object {
        /**
         * A null or unrecognized source opens the Recommended tab.
         */
        fun forSource(source: String?): BaseTab = when (source) {
            "registry" -> MY_MODELS
            "hf" -> HUGGING_FACE
            "path" -> LOCAL_FOLDER
            else -> RECOMMENDED
        }
    }
}
