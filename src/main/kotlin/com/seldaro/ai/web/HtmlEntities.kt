/*
 * Decodes HTML character references in a single regex pass. Named references come from a short
 * fixed table, and numeric ones are turned into code points.
 */
package com.seldaro.ai.web

private val ENTITY_RE = Regex("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]{2,8});")

private val NAMED_ENTITIES = mapOf(
    "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
    "ndash" to "–", "mdash" to "—", "hellip" to "…", "lsquo" to "‘", "rsquo" to "’",
    "ldquo" to "“", "rdquo" to "”", "copy" to "©", "reg" to "®", "trade" to "™", "middot" to "·",
)

/** Replaces HTML character references (named, decimal and hex) with their characters; unknown ones stay. */
fun decodeHtmlEntities(text: String): String = ENTITY_RE.replace(text) { m ->
    val ref = m.groupValues[1]
    // Named references are looked up lowercased, so &AMP; decodes as well; an unknown name keeps
    // its original text. Example: &#x41; parses 41 in base 16 as 65 and gives "A".
    val code = when {
        ref.startsWith("#x") || ref.startsWith("#X") -> ref.substring(2).toIntOrNull(16)
        ref.startsWith("#") -> ref.substring(1).toIntOrNull()
        else -> return@replace NAMED_ENTITIES[ref.lowercase()] ?: m.value
    }
    // Zero, values above the Unicode maximum and surrogate code points are left as written:
    // Character.toChars throws for values out of range and would give a lone surrogate for the
    // others.
    if (code == null || code == 0 || code > Character.MAX_CODE_POINT || code in 0xD800..0xDFFF) m.value
    else String(Character.toChars(code))
}
