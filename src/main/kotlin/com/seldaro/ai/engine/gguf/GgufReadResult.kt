package com.seldaro.ai.engine.gguf

/**
 * Result of reading a GGUF model header: either a successfully parsed header,
 * or a structured rejection.
 */
public sealed interface GgufReadResult {
    /**
     * The file was parsed. [header] carries the parsed header data.
     */
    public data class Parsed(public val header: GgufHeader) : GgufReadResult

    /**
     * The file was rejected. [code] is the reason, [message] a human-readable
     * description, and [offset] the byte offset associated with the rejection.
     */
    public data class Rejected(
        public val code: GgufRejectionCode,
        public val message: String,
        public val offset: Long,
    ) : GgufReadResult
}
