package com.seldaro.ai.cli

import com.seldaro.ai.training.remote.RemoteTrainingController
import kotlinx.serialization.json.JsonObject

/** [ModelRecords] for server mode: delegates to the [RemoteTrainingController]. */
internal class RemoteRecords(private val training: RemoteTrainingController) : ModelRecords {
    /**
     * Both calls pass straight through to the controller; this class keeps no copy of any record.
     */
    override suspend fun list(): List<JsonObject> = training.localModels()
    override suspend fun get(id: String): JsonObject? = training.localModel(id)

    /** The remote record carries the header JSON itself under `gguf`. */
    override suspend fun ggufHeader(record: JsonObject): JsonObject? = record["gguf"] as? JsonObject
}
