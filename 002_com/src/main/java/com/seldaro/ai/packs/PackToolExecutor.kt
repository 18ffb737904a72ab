package com.seldaro.ai.packs

import io.ktor.http.HttpStatusCode

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import kotlin.random.Random

private const val TAG = "PackToolExecutor"

/** Hard cap on a pack tool's result text. */
const val PACK_RESULT_MAX_CHARS = 20_000

/** Header names for the pack's app id, business id and per-call request id. */
internal const val HEADER_APP_ID = "X-App-ID"
internal const val HEADER_BUSINESS_ID = "X-Business-ID"
internal const val HEADER_REQUEST_ID = "X-Request-ID"

private const val REQUEST_ID_ALPHABET = "0123456789abcdef"

/**
 * Only 2xx counts as success. 3xx redirects are treated as failures.
 */
private fun HttpStatusCode.isSuccessHttp(): Boolean = value in 200..299

/**
 * A fresh per-call request ID: 16 random hex chars. Not a UUID, just a
 * correlation ID.
 */
fun newPackRequestId(): String {
    // 16 hex chars give 16^16 = 2^64 possible ids. This uses kotlin.random, so the ids are only
    // good for correlation.
    return buildString(16) { repeat(16) { append(REQUEST_ID_ALPHABET[Random.nextInt(16)]) } }
}

/**
 * Returns null for a missing key, a nested object or array, or a JSON null.
 */
private fun JsonObject.packString(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** Binds each of this pack's tool specs to [executor]. */
fun DomainPackManifest.materialize(executor: PackToolExecutor): List<MaterializedPackTool> =
    tools.map { MaterializedPackTool(this, it, executor) }
