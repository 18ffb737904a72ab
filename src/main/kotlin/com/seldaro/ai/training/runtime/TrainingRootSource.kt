package com.seldaro.ai.training.runtime

/** How the training root was resolved; [wire] is its serialized form. */
enum class TrainingRootSource(val wire: String) {
    /**
     * Changing a wire string changes the serialized form; renaming constants does not.
     */
    ENV("env"),
    EXPLICIT_HOME("explicit_home"),
    SETTINGS("settings"),
    DEFAULT("default"),
}
