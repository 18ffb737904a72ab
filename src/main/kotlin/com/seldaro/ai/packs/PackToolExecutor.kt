package com.seldaro.ai.packs

import com.seldaro.ai.agent.Principal
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlin.random.Random

/**
 * Executes a [PackToolSpec] as a platform-gateway call:
 *
 *  - Resolves the pack's credential from [CredentialStorage] under
 *    [DomainPackManifest.credentialKey].
 *  - Builds the request **explicitly** per [PackToolSpec]: the spec declares the wire
 *    shape directly (method, path, path/query params, JSON body params).
 *  - Every call carries the caller identity ([Principal]) headers — `X-App-ID`, `X-Business-ID`, `X-Request-ID`.
 *    Best-effort: a missing principal just omits that header.
 *  - Body params keep their JSON types intact (an integer stays a number).
 *  - Returns one string for the LLM and never throws — a failed call is an `"Error: …"` string
 *    the model can read.
 */
class PackToolExecutor(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
    private val baseUrl: String = "https://api.platform.example",
    /** Resolves the active caller identity at call time; null = unattributed. */
    private val principalProvider: suspend () -> Principal? = { null },
    private val requestIdFactory: () -> String = { newPackRequestId() }
) {
    suspend fun execute(manifest: DomainPackManifest, spec: PackToolSpec, args: JsonObject): String {
        // The method is matched case-insensitively, so "get" works too.
        val method = when (spec.method.uppercase()) {
            "GET" -> HttpMethod.Get
            "POST" -> HttpMethod.Post
            "PUT" -> HttpMethod.Put
            "PATCH" -> HttpMethod.Patch
            "DELETE" -> HttpMethod.Delete
            else -> return "Error: pack tool '${spec.name}' declares unsupported method '${spec.method}'"
        }

        // A blank stored key is treated the same as no key.
        val apiKey = credentialStorage.get(manifest.credentialKey)?.takeIf { it.isNotBlank() }
        // A missing key only fails here when the tool declares a scope; otherwise the call goes
        // out without the auth header.
        if (apiKey == null && spec.requiredScope != null) {
            return "Error: no API key configured for the ${manifest.displayName} pack. Add one in " +
                "Settings → Domain Packs → ${manifest.displayName} (stored as '${manifest.credentialKey}'). " +
                "The key must carry the ${spec.requiredScope} scope for this tool."
        }

        // Substitute path params (URL-encoded).
        var path = spec.pathTemplate
        spec.pathParams.forEach { p ->
            val value = args.packString(p.name)
            if (value.isNullOrBlank()) {
                // This return exits execute itself, since forEach is inline; the same holds inside
                // buildList and buildJsonObject below.
                if (p.required) return "Error: '${p.name}' is required for ${spec.name}"
            } else {
                path = path.replace("{${p.name}}", value.encodeURLPathPart())
            }
        }
        // Substituted values are path-encoded, so any '{' left here comes from a template
        // placeholder whose optional parameter was blank or absent.
        if ('{' in path) {
            return "Error: unresolved path parameter(s) in '${spec.pathTemplate}' for ${spec.name}"
        }

        // Query params.
        val query = buildList {
            spec.queryParams.forEach { p ->
                val value = args.packString(p.name)
                if (value.isNullOrBlank()) {
                    if (p.required) return "Error: '${p.name}' is required for ${spec.name}"
                } else {
                    add("${p.name.encodeURLParameter()}=${value.encodeURLParameter()}")
                }
            }
        }

        // JSON body params — raw args, native types preserved.
        val bodyJson: JsonObject? = if (spec.bodyParams.isEmpty()) null else buildJsonObject {
            spec.bodyParams.forEach { p ->
                val value = args[p.name]
                // JSON null and empty or blank strings count as missing; numbers, booleans,
                // objects and arrays are always sent.
                if (value == null || (value is JsonPrimitive && value.contentOrNull.isNullOrBlank())) {
                    if (p.required) return "Error: '${p.name}' is required for ${spec.name}"
                } else {
                    put(p.name, value)
                }
            }
        }

        val url = baseUrl + manifest.baseUrlKey + path + if (query.isEmpty()) "" else "?" + query.joinToString("&")
        val principal = principalProvider()
        // One X-Request-ID per call, prefixed with the trace id when present.
        val requestId = principal?.traceId?.takeIf { it.isNotBlank() }?.let { "$it-${requestIdFactory()}" }
            ?: requestIdFactory()

        // Transport failures become an error string rather than propagating to the caller.
        return try {
            val response = httpClient.request(url) {
                this.method = method
                // Pack credential goes in the manifest's auth header.
                apiKey?.let { key -> header(manifest.authHeader, key) }
                principal?.appId?.takeIf { it.isNotBlank() }?.let { header("X-App-ID", it) }
                principal?.businessId?.takeIf { it.isNotBlank() }?.let { header("X-Business-ID", it) }
                header("X-Request-ID", requestId)
                if (bodyJson != null) {
                    contentType(ContentType.Application.Json)
                    setBody(bodyJson.toString())
                }
            }

            val raw = response.bodyAsText()
            // A 25,000-character body keeps its first 20,000 characters plus the marker line.
            val preview = if (raw.length > 20_000) raw.take(20_000) + "\n... [truncated at 20000 characters]" else raw
            val status = response.status
            buildString {
                // The summary line shows the pack prefix and path, without host or query string.
                append("HTTP ").append(status.value).append(' ')
                    .append(method.value).append(' ').append(manifest.baseUrlKey).append(path).append('\n')
                // Non-success responses still return their body, so the model can read the
                // gateway's error text.
                if (!status.isSuccessHttp()) append("Error: gateway returned ${status.value}\n")
                append(preview)
            }
        } catch (e: Exception) {
            Logger.w("PackToolExecutor", "Pack tool '${spec.name}' request failed: ${e.message}")
            "Error: pack tool '${spec.name}' request failed: ${e.message ?: e::class.simpleName}"
        }
    }
}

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
