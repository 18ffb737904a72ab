package com.seldaro.ai.engine

/**
 * The model's weights are in a file format this engine cannot load.
 */
class ModelUnsupportedFormatException(message: String) : Exception(message)
