package com.seldaro.ai.engine.gguf

/** Reason a GGUF file was rejected. */
public enum class GgufRejectionCode(
    /** Wire value for this code. */
    public val wire: String,
) {
    /** File is not a GGUF file. */
    NOT_GGUF("not_gguf"),

    /** GGUF version is not supported. */
    UNSUPPORTED_VERSION("unsupported_version"),

    /** File ends in the middle of a header field. */
    TRUNCATED("truncated"),

    /** Header KV count is too large. */
    KV_COUNT_TOO_LARGE("kv_count_too_large"),

    /** Tensor count is too large. */
    TENSOR_COUNT_TOO_LARGE("tensor_count_too_large"),

    /** A string field is too long. */
    STRING_TOO_LONG("string_too_long"),

    /** Header is too large. */
    HEADER_TOO_LARGE("header_too_large"),

    /** Header content is invalid. */
    MALFORMED("malformed"),

    /** I/O failure while reading. */
    IO_ERROR("io_error"),
}
