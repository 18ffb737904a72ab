/*
 * Exposes a local model registry as JSON records and, for GGUF entries, parses the model file's
 * header on the IO dispatcher. ggufHeader works on the JSON form rather than on registry objects
 * and reads only its format and path strings.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.engine.gguf.GgufHeaderReader
import com.seldaro.ai.engine.gguf.GgufReadResult
import com.seldaro.ai.engine.registry.FileByteSource
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.ModelFormat
import com.seldaro.ai.training.trainingJson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * [ModelRecords] backed by a [LocalModelRegistry]. [list] and [get] serialize registry records;
 * [ggufHeader] reads the GGUF header of a record's file, or returns null when the record is not
 * a GGUF model or its path is not a file.
 */
class RegistryRecords(private val registry: LocalModelRegistry) : ModelRecords {

    /**
     * Encodes whatever refresh returns, one object per record, so an empty registry yields an
     * empty list.
     */
    override suspend fun list(): List<JsonObject> =
        registry.refresh().map { recordJson(it) }

    /**
     * An unknown id gives null rather than an error.
     */
    override suspend fun get(id: String): JsonObject? =
        registry.get(id)?.let { recordJson(it) }

    override suspend fun ggufHeader(record: JsonObject): JsonObject? {
        val format = record.string("format")
        // Both single-file and split GGUF formats pass, and a record without a format string is
        // treated as not GGUF.
        if (format != ModelFormat.GGUF.wire && format != ModelFormat.GGUF_SPLIT.wire) return null
        val path = record.string("path") ?: return null
        val file = File(path)
        // isFile is false for directories and missing paths, so those return null before any read
        // is tried.
        if (!file.isFile) return null
        // The blocking read runs on Dispatchers.IO, away from the caller's dispatcher.
        return withContext(Dispatchers.IO) {
            // use closes the source whether parsing returns or throws.
            FileByteSource(file).use { source ->
                when (val result = GgufHeaderReader.read(source)) {
                    is GgufReadResult.Parsed -> headerJson(result.header)
                    is GgufReadResult.Rejected -> buildJsonObject {
                        // A rejected header still yields an object, carrying error and message
                        // keys in place of header fields.
                        put("error", result.code.wire)
                        put("message", result.message)
                    }
                }
            }
        }
    }

    /**
     * The shared trainingJson configuration is used, and jsonObject turns the encoded element into
     * the object that list and get return.
     */
    private fun recordJson(record: LocalModelRecord): JsonObject =
        trainingJson.encodeToJsonElement(LocalModelRecord.serializer(), record).jsonObject
}
