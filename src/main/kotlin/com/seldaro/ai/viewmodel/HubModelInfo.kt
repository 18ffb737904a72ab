package com.seldaro.ai.viewmodel

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Resolves a Hugging Face model repo to an immutable revision pin.
 *
 * [url] builds the public `/api/models/...` metadata URL for a repo and
 * revision; the revision reaches the URL percent-encoded. [parse] is pure so
 * the 40-hex / gate / license extraction is testable without the network.
 */
data class HubModelInfo(
    val repo: String,
    /** The resolved commit — 40 lowercase hex characters. */
    val sha: String,
    /** Whether the repo is gated. */
    val gated: Boolean,
    /** Optional `cardData.license`. */
    val license: String?,
) {
    companion object {
        /** The metadata endpoint, with no revision suffix. */
        const val API = "https://huggingface.co/api/models"
        /**
         * Both segments must start with a letter or digit and exactly one slash is allowed, so
         * values like `../x`, `.x/y` or `a/b/c` are rejected.
         */
        private val REPO = Regex("[A-Za-z0-9][A-Za-z0-9._-]*/[A-Za-z0-9][A-Za-z0-9._-]*")
        private val HEX40 = Regex("[0-9a-f]{40}")
        private val lenient = Json { ignoreUnknownKeys = true }

        /** Whether [value], once trimmed, is shaped `owner/name` — no URL, no spaces. */
        fun isRepo(value: String): Boolean = REPO.matches(value.trim())

        /**
         * The metadata URL for [repo] at [revision] (`null` or blank = `main`).
         * The revision is percent-encoded, so any `/` inside it becomes `%2F`.
         */
        fun url(repo: String, revision: String?): String {
            // A null, empty or whitespace-only revision falls back to `main`.
            val rev = revision?.trim()?.takeIf { it.isNotBlank() } ?: "main"
            return "$API/${repo.trim()}/revision/${encode(rev)}"
        }

        /**
         * Extract the pin from a success body, or `null` when the body carries
         * no 40-hex commit (compared after lowercasing).
         */
        fun parse(repo: String, body: String): HubModelInfo? {
            // Malformed JSON, or a root that is not an object, yields null instead of throwing.
            val root = runCatching { lenient.parseToJsonElement(body) }
                .getOrNull() as? JsonObject ?: return null
            // A non-string `sha` is rejected. Lowercasing runs before the hex check, so an
            // uppercase commit is accepted and stored in lowercase.
            val sha = (root["sha"] as? JsonPrimitive)?.takeIf { it.isString }
                ?.content?.lowercase() ?: return null
            if (!HEX40.matches(sha)) return null
            val gatedRaw = root["gated"]
            // Absent or null means false. A string is true unless it is blank or "false", so
            // "auto" counts as gated. Another primitive is true only when it is literally true. An
            // object or array counts as gated.
            val gated = when {
                gatedRaw == null || gatedRaw is JsonNull -> false
                gatedRaw is JsonPrimitive && gatedRaw.isString ->
                    gatedRaw.content.isNotBlank() && gatedRaw.content != "false"
                gatedRaw is JsonPrimitive -> gatedRaw.content == "true"
                else -> true
            }
            // The license is kept only when it is a JSON string; a list or number gives null.
            val license = (root["cardData"] as? JsonObject)?.get("license")
                ?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content
            return HubModelInfo(repo.trim(), sha, gated, license)
        }

        /** Percent-encode every character that is not a letter, a digit or one
         *  of `-._~`, so a revision cannot inject a separator or query. */
        private fun encode(value: String): String = buildString {
            for (c in value) {
                if (c.isLetterOrDigit() || c in "-._~") {
                    append(c)
                } else {
                    // Examples: '/' (0x2F) becomes %2F and a space becomes %20. padStart keeps
                    // codes below 0x10 at two digits, so a tab becomes %09.
                    c.code.toString(16).uppercase(Locale.ROOT).padStart(2, '0')
                        .let { append('%'); append(it) }
                }
            }
        }
    }
}
