package com.seldaro.ai.engine

/**
 * A weights file this engine refuses to install.
 */
class ModelUnsupportedArtifactException(message: String) : Exception(message)
