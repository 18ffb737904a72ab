package com.seldaro.ai.cli

import com.seldaro.ai.training.runtime.TrainerBundle

/** Where `schema` / `example` read from — the packaged bundle, or the server's controller in remote mode. */
interface SchemaSource {
    /** The schema JSON text, as bundled. */
    suspend fun schema(): String

    /** One bundled example, by name. */
    suspend fun example(name: String): String?

    /** The available example names, or null when the source cannot list them. */
    fun exampleNames(): List<String>?

    /** Reads straight from the packaged `trainer-bundle/`. */
    object Bundle : SchemaSource {
        // Reads go through TrainerBundle's static helpers, while the listing below builds a
        // TrainerBundle instance.
        override suspend fun schema(): String = TrainerBundle.readSchema()

        // Null for a name the bundle lacks. Unlike exampleNames, a failure here is not caught and
        // reaches the caller.
        override suspend fun example(name: String): String? = TrainerBundle.readExample(name)

        override fun exampleNames(): List<String>? =
            // A failing listing degrades to null instead of throwing.
            runCatching { TrainerBundle().exampleNames() }.getOrNull()
    }
}
