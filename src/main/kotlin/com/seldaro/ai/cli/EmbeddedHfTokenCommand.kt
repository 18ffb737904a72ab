@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.seldaro.ai.cli

import com.seldaro.ai.platform.CredentialStorage
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `auth hf-token`: store, clear, or report where there is a Hugging Face token.
 */
internal suspend fun authHfToken(scope: EmbeddedCommandScope): JsonElement {
    val invocation = scope.invocation
    val cli = scope.cli
    // Resolved before any flag check, prompt or stdin read, so a build without a credential store
    // fails without consuming input.
    val credentials = scope.graph.scopeRegistry.rootScope.getOrNull<CredentialStorage>()
        ?: throw CliFailure(
            CliError(
                "internal",
                "This build binds no credential store, so there is nowhere to keep the token.",
                "Set HUGGINGFACE_TOKEN in the environment instead (docs/HEADLESS_REMOTE.md).",
            ),
        )
    return authHfToken(invocation, cli, credentials, HfTokenIo.system())
}

internal suspend fun authHfToken(
    invocation: CommandInvocation,
    cli: CliContext,
    credentials: CredentialStorage,
    io: HfTokenIo,
): JsonElement {
    val clear = invocation.flag("clear")
    val status = invocation.flag("status")
    // Rejected before anything is read or changed.
    if (clear && status) {
        throw CliFailure(
            CliError(
                "bad_usage",
                "--clear and --status are two different commands.",
                "Run `seldaro auth hf-token --status` to see where the token comes from, then --clear.",
            ),
        )
    }

    // Status only reads, so it returns before the confirmation prompt.
    if (status) return statusPayload(credentials, io)

    val action = if (clear) "Remove the stored Hugging Face token" else "Store a Hugging Face token read from stdin"
    if (!cli.confirm("$action.")) {
        throw CliFailure(CliError("confirmation_required", "`auth hf-token` changes a stored credential and was not confirmed.", "Pass --yes to confirm non-interactively."))
    }

    if (clear) {
        // Taken before the delete. storedToken gives null while the primary variable is set, so
        // "removed" is false then even if storage held a token.
        val wasStored = !storedToken(credentials, io).isNullOrBlank()
        // Deletes whether or not anything was stored.
        credentials.delete("huggingface_token")
        val left = sourceOf(credentials, io)
        // The one thing worth saying aloud: clearing does not guarantee a fetch fails.
        if (left.first == STATUS_ENVIRONMENT) {
            cli.progress("[auth] ${left.second} is still set in the environment, and trainer runs will use it.")
        }
        return buildJsonObject {
            put("action", "clear")
            put("removed", wasStored)
            put("status", left.first)
            put("variable", left.second)
        }
    }

    val token = readToken(io)
    // The token is stored before the prefix check; a missing `hf_` only warns and never blocks.
    credentials.set("huggingface_token", token)
    if (!token.startsWith(HF_PREFIX)) {
        cli.progress("[auth] stored, but it does not start with `hf_` as Hugging Face access tokens do.")
    }
    // Checked after storing, because an environment variable can still shadow the new token.
    val effective = sourceOf(credentials, io)
    if (effective.first == STATUS_ENVIRONMENT) {
        cli.progress("[auth] ${effective.second} in the environment takes precedence over the stored token for this user.")
    }
    return buildJsonObject {
        put("action", "store")
        put("stored", true)
        put("status", effective.first)
        put("variable", effective.second)
    }
}

// The values the `status` field takes.
private const val STATUS_STORED = "stored"
private const val STATUS_ENVIRONMENT = "environment"
private const val STATUS_UNSET = "unset"

private fun statusPayload(credentials: CredentialStorage, io: HfTokenIo): JsonElement {
    val (status, variable) = sourceOf(credentials, io)
    return buildJsonObject {
        put("status", status)
        put("variable", variable)
    }
}

// Which token a trainer will read, and from where: the primary environment variable
// first, then the stored token, then `HF_TOKEN`. The second value names the environment
// variable, or is null when the token is stored or there is none.
private fun sourceOf(
    credentials: CredentialStorage,
    io: HfTokenIo,
): Pair<String, String?> = when {
    // Order is precedence: the primary variable, then storage, then HF_TOKEN. Blank values count
    // as unset at every step.
    io.env(HF_ENV_PRIMARY)?.isNotBlank() == true -> STATUS_ENVIRONMENT to HF_ENV_PRIMARY
    storedToken(credentials, io)?.isNotBlank() == true -> STATUS_STORED to null
    io.env("HF_TOKEN")?.isNotBlank() == true -> STATUS_ENVIRONMENT to "HF_TOKEN"
    else -> STATUS_UNSET to null
}

// The stored token, read only while the primary environment variable is unset or blank;
// otherwise null, since the environment value takes precedence.
private fun storedToken(credentials: CredentialStorage, io: HfTokenIo): String? =
    if (io.env(HF_ENV_PRIMARY).isNullOrBlank()) credentials.get("huggingface_token") else null

// --- reading ---

private val HF_ENV_PRIMARY = "huggingface_token".uppercase(Locale.ROOT)

// The prefix Hugging Face access tokens carry.
private const val HF_PREFIX = "hf_"

private fun readToken(io: HfTokenIo): String {
    val raw = if (io.interactive) {
        // The char array is blanked once the String is built, so only the String keeps the token.
        // A null read becomes an empty token below.
        io.readHidden("Hugging Face token (input hidden): ")?.let { read -> String(read).also { read.fill(' ') } }
    } else {
        // Non-interactive input is read to the end and decoded as a whole.
        decodeStrict(io.readAll())
    }
    // Trimming drops the trailing newline that `echo` adds. Whitespace left inside is rejected
    // below rather than removed.
    val token = raw?.trim().orEmpty()
    if (token.isEmpty()) throw CliFailure(
        CliError(
            "bad_usage",
            "No token arrived on stdin.",
            "Pipe it in (`printf %s \"\$HF_TOKEN_VALUE\" | seldaro auth hf-token --yes`) or run the command in a terminal and paste it at the hidden prompt. Never pass it as an argument.",
        ),
    )
    // Stored as read otherwise: a credential is not this CLI's to rewrite.
    if (token.any { it.isWhitespace() || it.isISOControl() }) throw CliFailure(
        CliError(
            "bad_usage",
            "What arrived on stdin is more than one word, so it is not a token; nothing was stored.",
            "Send only the token, e.g. `printf %s \"\$HF_TOKEN_VALUE\" | seldaro auth hf-token --yes`.",
        ),
    )
    return token
}

// Strict, for the whole value and never a surviving substring: malformed input must not
// silently turn into U+FFFD. `Charset.decode` replaces by default and sets no error flag,
// hence the decoder.
private fun decodeStrict(bytes: ByteArray): String = try {
    // REPORT on both actions makes any bad byte throw, where replacement would leave a plausible
    // but wrong token.
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
} catch (e: CharacterCodingException) {
    // The message names no input, so no part of the token reaches the output.
    throw CliFailure(CliError("bad_usage", "stdin is not UTF-8 text, so it is not a token; nothing was stored."))
}
