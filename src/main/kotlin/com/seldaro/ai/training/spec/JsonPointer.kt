package com.seldaro.ai.training.spec

/**
 * RFC 6901 JSON Pointer helpers. A pointer is its reference tokens joined under a leading slash,
 * for example `/defaults/lora_rank` or `/models/0/hardware/min_ram_gb`.
 */
object JsonPointer {

    /** Escape one reference token: `~` becomes `~0` and `/` becomes `~1` (RFC 6901 §4). */
    fun escape(token: String): String = token.replace("~", "~0").replace("/", "~1")

    /** Undo [escape] on one reference token. */
    fun unescape(token: String): String = token.replace("~1", "/").replace("~0", "~")

    /** Append one object key to a pointer. */
    fun child(parent: String, token: String): String = "$parent/${escape(token)}"

    /** Append one array index to a pointer. */
    fun child(parent: String, index: Int): String = "$parent/$index"

    /** Split a pointer into its unescaped reference tokens. The empty pointer (the whole spec) has none. */
    fun tokens(pointer: String): List<String> {
        // The empty pointer refers to the whole document, so it is valid and is not rejected.
        if (pointer.isEmpty()) return emptyList()
        require(pointer.startsWith("/")) { "a JSON pointer starts with '/': $pointer" }
        // split keeps empty tokens, so "/" yields one empty key rather than none, and "/a//b"
        // yields three tokens.
        return pointer.substring(1).split('/').map { unescape(it) }
    }

    /** A human path, for prose: `/models/0/hardware/min_ram_gb` renders as `models[0].hardware.min_ram_gb`. */
    fun display(pointer: String): String {
        val parts = tokens(pointer)
        if (parts.isEmpty()) return "the spec"
        val out = StringBuilder()
        for (part in parts) {
            // all() is true for an empty string, so the isNotEmpty check keeps an empty key from
            // rendering as "[]". Digit-only keys still render as indexes.
            if (part.isNotEmpty() && part.all { it in '0'..'9' }) {
                out.append('[').append(part).append(']')
            } else {
                // No dot goes before the first token.
                if (out.isNotEmpty()) out.append('.')
                out.append(part)
            }
        }
        return out.toString()
    }
}
