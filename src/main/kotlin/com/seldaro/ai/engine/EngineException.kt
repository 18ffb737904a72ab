/*
 * Exception with a message and, optionally, the underlying cause that triggered it.
 */
package com.seldaro.ai.engine

class EngineException(message: String, cause: Throwable? = null) : Exception(message, cause)
