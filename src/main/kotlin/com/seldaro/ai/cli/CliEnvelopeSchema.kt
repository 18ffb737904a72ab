package com.seldaro.ai.cli

/** The current envelope schema version, the default of [CliEnvelope.schema]. */
public object CliEnvelopeSchema {
    /**
     * Envelopes missing a schema field decode with this default value.
     */
    public const val SCHEMA_VERSION: Int = 1
}
