package com.seldaro.ai.ai.catalog

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Whether a `gated` value marks a model as gated: a boolean as given, or the strings
 * `auto` / `manual` in any case. Anything that is not a primitive is not gated.
 */
internal fun JsonElement.isGated(): Boolean {
    // Objects and arrays make jsonPrimitive throw, which is turned into "not gated". JSON null is
    // a primitive with no boolean or content, so it is not gated either.
    val primitive = runCatching { jsonPrimitive }.getOrNull() ?: return false
    return primitive.booleanOrNull
        ?: (primitive.contentOrNull?.lowercase() in setOf("auto", "manual"))
}

/** Exactly [length] hex digits, of either case. */
private fun String.isHexOfLength(length: Int) =
    this.length == length && all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

/** 64 hex chars, the length of a SHA-256 digest. */
fun String.isHex64() = isHexOfLength(64)

/** 40 hex chars, the length of a git SHA-1. */
fun String.isHex40() = isHexOfLength(40)

/**
 * The last match wins, so the file name overrides an earlier directory name. For example,
 * "Llama-3-8B-Q4_K_M.gguf" gives "q4_k_m". Null when nothing matches.
 */
fun quantOf(path: String): String? =
    Regex("\\bq\\d+[a-z0-9_]*", RegexOption.IGNORE_CASE).findAll(path).lastOrNull()?.value?.lowercase()

/** Matches split GGUF shard names such as `…-00001-of-00009.gguf`. */
private val SPLIT_SHARD = Regex("-\\d{5}-of-\\d{5}\\.gguf$", RegexOption.IGNORE_CASE)

fun String.isSplitShard(): Boolean = SPLIT_SHARD.containsMatchIn(this)

/**
 * Rough minimum RAM in GB for a model of [sizeBytes]: weights × 1.2 plus 1 GiB, truncated to one
 * decimal. `0` when no size is known.
 */
fun estimateMinRamGB(sizeBytes: Long): Double {
    if (sizeBytes <= 0) return 0.0
    val gib = sizeBytes.toDouble() / (1L shl 30)
    // Sizes are in binary GiB. For example, 4 GiB gives 4 × 1.2 + 1 = 5.8, and 5.87 would truncate
    // to 5.8.
    return ((gib * 1.2 + 1.0) * 10).toLong() / 10.0
}

/**
 * Index of the recommended variant: the first `Q4_K_M`, else the first `q4`, else `0`.
 */
fun recommendedIndexOf(candidates: List<ResolvedDownload>): Int {
    // An empty list also gives 0, which is not a valid index there.
    if (candidates.isEmpty()) return 0
    // This runs before the broader "q4" search, because "q4" also matches q4_0 and similar
    // variants.
    candidates.indexOfFirst { it.filePath.contains("q4_k_m", true) }.takeIf { it >= 0 }?.let { return it }
    candidates.indexOfFirst { it.filePath.contains("q4", true) }.takeIf { it >= 0 }?.let { return it }
    return 0
}
