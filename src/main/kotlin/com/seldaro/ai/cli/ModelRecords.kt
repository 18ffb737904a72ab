package com.seldaro.ai.cli

import kotlinx.serialization.json.JsonObject

/** Source of the registered model records. */
public interface ModelRecords {
    /** All registered model records. */
    public suspend fun list(): List<JsonObject>

    /** The record for [id], or null when unregistered. */
    public suspend fun get(id: String): JsonObject?

    /** The GGUF header for this record, or null when none is available. */
    public suspend fun ggufHeader(record: JsonObject): JsonObject?
}
