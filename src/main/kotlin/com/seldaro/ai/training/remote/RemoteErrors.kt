package com.seldaro.ai.training.remote

import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.SpecIssue
import com.seldaro.ai.training.trainingJson
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object RemoteErrors {

    /**
     * Caps the raw-body excerpt so a long page doesn't become the whole exception message.
     */
    private const val MAX_EXCERPT = 300

    /**
     * Build the error to throw for a non-2xx response.
     *
     * - a JSON body shaped like the controller's error envelope → lift its `code`,
     *   `message`, `hint`, `retryable` and structured `issues`;
     * - a bare string under `error` → use it as the message;
     * - otherwise → keep a bounded excerpt of the body as the message;
     * - without a `code`: 401 → `not_authenticated`; 503 → `training_unavailable`,
     *   anything else → `http_<status>`.
     */
    fun fromBody(status: HttpStatusCode, body: String, base: String): TrainingException {
        // Unparseable or non-object bodies yield null rather than throwing, so every such response
        // still reaches the excerpt fallback.
        val root = runCatching { trainingJson.parseToJsonElement(body) }.getOrNull() as? JsonObject
        val errorElement = root?.get("error")
        val error = errorElement as? JsonObject

        val code = error?.stringOrNull("code")
            ?: when (status.value) {
                401 -> "not_authenticated"
                503 -> "training_unavailable"
                else -> "http_${status.value}"
            }

        val message = error?.stringOrNull("message")
            ?: // A bare string under `error` is taken as the message.
            (errorElement as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: body.trim().take(MAX_EXCERPT).ifBlank { "$base answered ${status.value} ${status.description}" }

        // Precedence is an explicit `retryable` in the envelope, then the known failure code, then
        // the status. Only the strings "true" or "false" count; any other value falls through.
        val retryable = error?.get("retryable")?.let {
            (it as? kotlinx.serialization.json.JsonPrimitive)?.content?.toBooleanStrictOrNull()
        } ?: FailureCodes.ALL[code]?.retryable(false)
            // Unknown code: a server-side status hints at a transient condition, client-side doesn't.
            ?: (status.value >= 500)

        val remedy = error?.stringOrNull("hint") ?: FailureCodes.ALL[code]?.remedy
            ?: if (status == HttpStatusCode.NotFound) "the target may run a Seldaro AI without " +
                "training support; upgrade it" else null

        // A missing or non-array `issues` gives an empty list.
        val issues = (error?.get("issues") as? JsonArray)?.mapNotNull { issueOrNull(it) }.orEmpty()

        return TrainingException(
            code = code,
            message = message,
            hint = remedy,
            retryable = retryable,
            issues = issues,
            status = status.value,
        )
    }

    /**
     * An issue without a string `code` is dropped. A missing or unknown severity counts as ERROR,
     * and a missing message reuses the code.
     */
    private fun issueOrNull(element: kotlinx.serialization.json.JsonElement): SpecIssue? {
        val obj = element as? JsonObject ?: return null
        val code = obj.stringOrNull("code") ?: return null
        return SpecIssue(
            path = obj.stringOrNull("path").orEmpty(),
            code = code,
            severity = IssueSeverity.fromWire(obj.stringOrNull("severity")) ?: IssueSeverity.ERROR,
            message = obj.stringOrNull("message") ?: code,
            hint = obj.stringOrNull("hint"),
        )
    }

    /**
     * Numbers and booleans under the key yield null; only JSON strings are read.
     */
    private fun JsonObject.stringOrNull(key: String): String? =
        (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content
}
