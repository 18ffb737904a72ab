package com.seldaro.ai.cli

import com.seldaro.ai.training.remote.RemoteTrainingController

/** [SchemaSource] for server mode: delegates to the [RemoteTrainingController]. */
internal class RemoteSchema(private val training: RemoteTrainingController) : SchemaSource {
    override suspend fun schema(): String = training.schemaJson()

    /**
     * The name reaches the controller unchecked, since exampleNames returns null here and callers
     * cannot list valid names first.
     */
    override suspend fun example(name: String): String? = training.exampleJson(name)

    /** Server mode does not list example names. */
    override fun exampleNames(): List<String>? = null
}
