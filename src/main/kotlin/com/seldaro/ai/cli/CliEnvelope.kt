package com.seldaro.ai.cli

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The output envelope of a CLI command; only an ERROR envelope carries an error. */
@Serializable
public data class CliEnvelope(
    val schema: Int = CliEnvelopeSchema.SCHEMA_VERSION,
    val kind: EnvelopeKind,
    val command: String,
    val backend: BackendKind,
    val payload: JsonElement? = null,
    val error: CliError? = null,
    val seq: Int = 0,
) {
    /**
     * Together these checks make error present exactly when kind is ERROR; any other combination,
     * decoded ones included, throws IllegalArgumentException.
     */
    init {
        require(kind != EnvelopeKind.ERROR || error != null) { "an ERROR envelope must carry an error" }
        require(kind == EnvelopeKind.ERROR || error == null) { "only an ERROR envelope may carry an error" }
    }

    companion object {
        /** The embedded backend's terminal result for [spec]. */
        fun ok(spec: CommandSpec, payload: JsonElement): CliEnvelope =
            CliEnvelope(kind = EnvelopeKind.RESULT, command = spec.id.value, backend = BackendKind.EMBEDDED, payload = payload)

        /** The embedded backend's terminal error for [spec]. */
        fun err(spec: CommandSpec, error: CliError): CliEnvelope =
            CliEnvelope(kind = EnvelopeKind.ERROR, command = spec.id.value, backend = BackendKind.EMBEDDED, error = error)
    }
}
