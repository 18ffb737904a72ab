package com.seldaro.ai.engine.registry

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Inspector for a Hugging Face checkpoint DIRECTORY: file manifest,
 * weight-shard resolution, metadata (architecture, context length, EOS id,
 * chat template, parameter count, license), and refusal classification.
 *
 * It reads directory listings and small header/config JSON files, never weight
 * payloads (only the first 8 bytes + header of each .safetensors for the
 * parameter count). No network, no model code, no filesystem writes.
 *
 * Classification never requires a network call: every refusal reason is
 * decidable here from bytes on disk.
 */
internal object HfDirectoryInspector {

    const val CONFIG = "config.json"
    const val INDEX = "model.safetensors.index.json"
    const val SINGLE_WEIGHTS = "model.safetensors"

    /**
     * Sidecar files (config, tokenizer, chat template) that join the manifest
     * when present. The weight shards come from [Checkpoint.weightFiles]
     * (the index's shard set).
     */
    val SIDECAR_FILES = listOf(
        CONFIG,
        "generation_config.json",
        INDEX,
        "tokenizer.json",
        "tokenizer_config.json",
        "tokenizer.model",
        "special_tokens_map.json",
        "vocab.json",
        "merges.txt",
        "added_tokens.json",
        // Chat templates shipped as files beside config.json instead of
        // tokenizer_config.json's `chat_template` field.
        "chat_template.jinja",
        "chat_template.json",
    )

    private val PICKLE_EXTENSIONS = setOf("bin", "pt", "pth", "ckpt", "pkl")

    // Header-length prefix above this is certainly not a real safetensors
    // header — refuse rather than allocate.
    private const val MAX_SAFETENSORS_HEADER = 100L * 1024 * 1024

    private val json = Json { ignoreUnknownKeys = true }

    data class Checkpoint(
        val dir: File,
        /** Weight payload files: single file or the sorted shard set. */
        val weightFiles: List<String>,
        /** Manifest: the sidecar files present plus the weight files, sorted. */
        val files: List<String>,
        /** config.json `model_type`, else first `architectures`, else null. */
        val arch: String?,
        val contextLength: Long?,
        /** Primary EOS token id: `eos_token_id` scalar, else array head, else null. */
        val eosTokenId: Long?,
        /**
         * Chat template source: a top-level `chat_template.jinja`/`.json` file
         * when present, else tokenizer_config `chat_template` (string, else the
         * "default" entry of a named-template array, else its first entry).
         * Null when absent — fine for base models.
         */
        val chatTemplate: String?,
        /** Parameter count summed from the shard headers' tensor shapes, or null. */
        val paramCount: Long?,
        /** config.json `license`, else null. */
        val license: String?,
    ) {
        /**
         * An empty template string counts as having none.
         */
        val hasChatTemplate get() = !chatTemplate.isNullOrEmpty()
    }

    sealed interface Result {
        data class Ok(val checkpoint: Checkpoint) : Result
        data class Refused(
            val code: String,
            val message: String,
            val hint: String? = null,
            val details: Map<String, String> = emptyMap(),
        ) : Result
    }

    fun inspect(dir: File): Result {
        // listFiles() returns null for a non-directory or on an I/O error. The result is then an
        // empty set and the refusal for a missing config.json.
        val names = dir.listFiles().orEmpty()
            .filter { it.isFile }
            .map { it.name }
            .toSet()

        val configFile = File(dir, CONFIG)
        // Checking `names` rather than configFile means a directory called config.json does not
        // count.
        if (CONFIG !in names) {
            return Result.Refused(
                code = "base_incomplete",
                message = "'${dir.name}' has no config.json, so it is not a Hugging Face model directory.",
                hint = "Point at the folder that holds config.json — in a Hugging Face cache, snapshots/<revision>/.",
            )
        }
        val config = readJsonObject(configFile)
            ?: return Result.Refused("base_incomplete", "config.json in '${dir.name}' does not parse.")
        val tokenizerConfig = if ("tokenizer_config.json" in names)
            readJsonObject(File(dir, "tokenizer_config.json")) else null

        // Remote code: refused before any weights are examined. Model-shipped
        // Python is never executed; this check fires on `auto_map` in either
        // config.json or tokenizer_config.json.
        if (config.containsKey("auto_map") || tokenizerConfig?.containsKey("auto_map") == true) {
            return Result.Refused(
                code = "remote_code_refused",
                message = "'${dir.name}' needs custom Python code to load (auto_map); remote code is never run.",
                hint = "Use a checkpoint whose architecture ships with transformers itself.",
            )
        }

        // Parse shard headers up front: both the MLX detection (safetensors
        // `__metadata__`) and the parameter count use them.
        val safeFiles = names.filter { it.endsWith(".safetensors", ignoreCase = true) }.sorted()
        val shardHeaders = safeFiles.associateWith { name -> readSafetensorsHeader(File(dir, name)) }

        // This runs before the weight-set resolution, so a `weights.00.safetensors` layout is
        // reported as MLX rather than as shards without an index.
        if (isMlx(config, names, shardHeaders)) {
            return Result.Refused(
                code = "mlx_dir_not_importable",
                message = "'${dir.name}' is an MLX-format directory, which cannot be imported in this version.",
                hint = "Import the original Hugging Face checkpoint; the trainer builds its own MLX copy.",
            )
        }

        // Weight set: index-driven shards, single model.safetensors, or refuse.
        val weightFiles: List<String>
        // The index wins over a plain model.safetensors when both exist. Pickle files are only
        // considered when no safetensors file is present at all.
        if (INDEX in names) {
            val index = readJsonObject(File(dir, INDEX))
                ?: return Result.Refused("base_incomplete", "model.safetensors.index.json does not parse.")
            val weightMap = index["weight_map"] as? JsonObject
                ?: return Result.Refused(
                    "base_incomplete", "model.safetensors.index.json has no weight_map.",
                )
            // Many tensors map to the same shard, so the sorted set reduces them to one entry per
            // file. Non-string values are dropped.
            val shards = weightMap.values
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                .toSortedSet()
                .toList()
            // Shard names are adversary-influenced path components; only plain
            // file names within the source folder are accepted.
            val invalid = shards.filterNot(::isPlainFileName)
            // An empty weight_map, or one with no string values, leaves no shards and is refused
            // here.
            if (shards.isEmpty() || invalid.isNotEmpty()) {
                return Result.Refused(
                    "base_incomplete",
                    "model.safetensors.index.json names no usable shard files" +
                        if (invalid.isEmpty()) "." else ": ${invalid.joinToString()}",
                )
            }
            // `names` holds regular files only, so a shard that exists as a directory counts as
            // missing.
            val missing = shards.filterNot(names::contains)
            if (missing.isNotEmpty()) {
                return Result.Refused(
                    code = "base_incomplete",
                    message = "'${dir.name}' is missing ${missing.size} weight shard(s): " +
                        missing.joinToString() + ".",
                    hint = "Finish the download (or copy the missing shards) and import again.",
                    details = mapOf("missing" to missing.joinToString(",")),
                )
            }
            weightFiles = shards
        } else if (SINGLE_WEIGHTS in names) {
            weightFiles = listOf(SINGLE_WEIGHTS)
        } else if (safeFiles.isNotEmpty()) {
            return Result.Refused(
                code = "base_incomplete",
                message = "'${dir.name}' has sharded safetensors but no model.safetensors.index.json " +
                    "to say which shards make the model.",
                details = mapOf("missing" to INDEX),
            )
        } else if (names.any { it.substringAfterLast('.', "").lowercase() in PICKLE_EXTENSIONS }) {
            return Result.Refused(
                code = "pickle_weights_refused",
                message = "'${dir.name}' holds its weights as pickle files (.bin/.pt/.pth); " +
                    "loading those runs code.",
                hint = "Use the safetensors version of the checkpoint.",
            )
        } else {
            return Result.Refused(
                code = "base_incomplete",
                message = "'${dir.name}' has no model weights " +
                    "(no model.safetensors and no model.safetensors.index.json).",
            )
        }

        // The sorted set keeps the manifest free of duplicates and stable in order.
        val manifestFiles = (SIDECAR_FILES.filter(names::contains) + weightFiles)
            .toSortedSet().toList()
        // Any weight file whose header did not parse, or whose name does not end in .safetensors,
        // has no entry here, which makes the whole count null.
        val paramCount = totalParameters(weightFiles.map { shardHeaders[it] })

        return Result.Ok(
            Checkpoint(
                dir = dir,
                weightFiles = weightFiles,
                files = manifestFiles,
                arch = string(config, "model_type")
                    ?: (config["architectures"] as? JsonArray)?.firstOrNull()?.let { text(it) },
                contextLength = getLong(config, "max_position_embeddings"),
                eosTokenId = getLong(config, "eos_token_id")
                    ?: (config["eos_token_id"] as? JsonArray)?.firstOrNull()?.let { asLong(it) },
                chatTemplate = chatTemplateOf(dir, names, tokenizerConfig),
                paramCount = paramCount,
                license = string(config, "license"),
            ),
        )
    }

    /** Legacy MLX one-file-per-chunk weights, e.g. `weights.00.safetensors`. */
    private val LEGACY_MLX_WEIGHTS = Regex("""^weights\.\d+\.safetensors$""")

    /** MLX format is detected three ways: a safetensors `__metadata__` format
     * marker of "mlx", a config `quantization` block with group_size and bits
     * keys, or a `weights.npz` / per-layer-shard file layout. */
    private fun isMlx(
        config: JsonObject,
        names: Set<String>,
        shardHeaders: Map<String, JsonObject?>,
    ): Boolean {
        // Unreadable headers (null) count as untagged, so one bad shard does not hide an MLX tag
        // on another.
        val taggedMlx = shardHeaders.values.any { header ->
            val meta = header?.get("__metadata__") as? JsonObject
            val format = meta?.get("format") as? JsonPrimitive
            format?.contentOrNull?.equals("mlx", ignoreCase = true) == true
        }
        val quantization = config["quantization"] as? JsonObject
        val mlxQuantConfig = quantization != null &&
            "group_size" in quantization && "bits" in quantization
        val legacyLayout = "weights.npz" in names ||
            names.any(LEGACY_MLX_WEIGHTS::matches)
        return taggedMlx || mlxQuantConfig || legacyLayout
    }

    /**
     * Chat template lookup: `chat_template.jinja` beside config.json first, then
     * `chat_template.json`, then tokenizer_config's `chat_template`.
     */
    private fun chatTemplateOf(
        dir: File,
        names: Set<String>,
        tokenizerConfig: JsonObject?,
    ): String? {
        if ("chat_template.jinja" in names) {
            // When the .jinja file exists, its result is final. An unreadable or blank file yields
            // null without consulting chat_template.json or tokenizer_config.
            return runCatching { File(dir, "chat_template.jinja").readText() }
                .getOrNull()?.takeIf(String::isNotBlank)
        }
        if ("chat_template.json" in names) {
            // A chat_template.json without a string `chat_template` falls through to
            // tokenizer_config.
            readJsonObject(File(dir, "chat_template.json"))?.let { obj ->
                string(obj, "chat_template")?.let { return it }
            }
        }
        val value = tokenizerConfig?.get("chat_template") ?: return null
        return when (value) {
            is JsonPrimitive -> value.contentOrNull?.takeIf { it.isNotBlank() }
            is JsonArray -> {
                val named = value.filterIsInstance<JsonObject>()
                // Without a "default" entry, the first array element is used. If that element is
                // not an object, the result is null.
                named.firstOrNull { string(it, "name") == "default" }
                    ?.let { string(it, "template") }
                    ?: (value.firstOrNull() as? JsonObject)?.let { string(it, "template") }
            }
            else -> null
        }
    }

    /** Sum of tensor element counts over all shard headers; null if any header is missing or a count overflows. */
    private fun totalParameters(shardHeaders: List<JsonObject?>): Long? {
        var total = 0L
        for (header in shardHeaders) {
            if (header == null) return null
            val shardTotal = parameterCount(header) ?: return null
            // This check runs before the add, so the sum can never wrap. For example, total =
            // Long.MAX_VALUE - 5 and shardTotal = 6 returns null.
            if (total > Long.MAX_VALUE - shardTotal) return null
            total += shardTotal
        }
        return total
    }

    /**
     * Reads the JSON header of a safetensors file: tensor name →
     * `{dtype, shape, data_offsets}`, with an optional `__metadata__` entry
     * (the MLX format marker). Null when the header is unreadable.
     */
    fun readSafetensorsHeader(file: File): JsonObject? = try {
        RandomAccessFile(file, "r").use { raf ->
            if (raf.length() < 8) return null
            val lengthBytes = ByteArray(8).also(raf::readFully)
            var length = 0L
            // The 8-byte prefix is an unsigned little-endian length, so byte i is shifted into
            // place from the high end down. Bytes 10 00 00 00 00 00 00 00 give 16. A set top bit
            // makes the Long negative, which the `length <= 0` bound then rejects.
            for (i in 7 downTo 0) length = (length shl 8) or (lengthBytes[i].toLong() and 0xFF)
            // Bound BEFORE allocating: a hostile length prefix must not OOM.
            if (length <= 0 || length > MAX_SAFETENSORS_HEADER || length > raf.length() - 8) {
                return null
            }
            // The 100 MiB bound above makes toInt() lossless here.
            val header = ByteArray(length.toInt()).also(raf::readFully)
            json.parseToJsonElement(header.decodeToString()) as? JsonObject
        }
    } catch (error: IOException) {
        // This also covers EOFException from readFully on a file truncated after its prefix.
        null
    } catch (error: IllegalArgumentException) { // parse failures from kotlinx.serialization
        null
    }

    private fun parameterCount(header: JsonObject): Long? {
        var total = 0L
        for ((name, entry) in header) {
            // `__metadata__` is a string map, not a tensor entry, so treating it as one would fail
            // the shape lookup and void the count.
            if (name == "__metadata__") continue
            val shape = (entry as? JsonObject)?.get("shape") as? JsonArray ?: return null
            // Starting at 1 means an empty shape (a scalar tensor) counts as one element. Any zero
            // dimension makes the tensor count 0.
            var elements = 1L
            for (dimension in shape) {
                val size = asLong(dimension) ?: return null
                // Overflow-safe multiply; negative dims poison the count.
                if (size < 0 || (size != 0L && elements > Long.MAX_VALUE / size)) return null
                elements *= size
            }
            if (total > Long.MAX_VALUE - elements) return null
            total += elements
        }
        return total
    }

    private fun readJsonObject(file: File): JsonObject? = try {
        json.parseToJsonElement(file.readText()) as? JsonObject
    } catch (error: IOException) {
        null
    } catch (error: IllegalArgumentException) { // parse failures from kotlinx.serialization
        null
    }

    // Plain names only — no separators, no dot components, no dotfiles.
    private fun isPlainFileName(name: String): Boolean = name.isNotBlank() &&
        !name.contains('/') && !name.contains('\\') &&
        name != "." && name != ".." && !name.startsWith(".")

    // --- config accessors ---

    private fun string(obj: JsonObject, key: String): String? {
        val primitive = obj[key] as? JsonPrimitive ?: return null
        // A number or boolean under the key yields null, not its text.
        return if (primitive.isString) primitive.content else null
    }

    private fun getLong(obj: JsonObject, key: String): Long? =
        (obj[key] as? JsonPrimitive)?.let(::asLong)

    private fun asLong(element: JsonElement): Long? {
        val primitive = element as? JsonPrimitive ?: return null
        // Quoted numbers such as "2048" are rejected. Only JSON numeric literals are accepted, and
        // non-integral values such as 2048.0 yield null.
        if (primitive.isString) return null
        return primitive.longOrNull ?: primitive.intOrNull?.toLong()
    }

    private fun text(element: JsonElement): String? {
        val primitive = element as? JsonPrimitive ?: return null
        return if (primitive.isString) primitive.content else null
    }
}
