/*
 * Percent-encodes text byte by byte over its UTF-8 form, so one non-ASCII character becomes
 * several escapes, for example é becomes %C3%A9 and a space becomes %20.
 */
package com.seldaro.ai.mcp

/** Percent-encodes [value] as a URI component: everything but `A-Z a-z 0-9 - _ . ! ~ * ' ( )`, as UTF-8. */
fun encodeUriComponent(value: String): String = buildString {
    for (b in value.encodeToByteArray()) {
        val c = (b.toInt() and 0xff).toChar()
        // The code check keeps bytes from 0x80 upward from ever passing as letters.
        if (c.isLetterOrDigit() && c.code < 0x80 || c in "-_.!~*'()") append(c)
        else append('%').append("0123456789ABCDEF"[(b.toInt() shr 4) and 0xf]).append("0123456789ABCDEF"[b.toInt() and 0xf])
    }
}
