package com.seldaro.ai.platform

private val AUTH_HEADER = Regex("""(?i)(authorization["']?\s*[:=]\s*["']?(?:bearer\s+|basic\s+)?)[^\s"',]+""")
private val KEY_VALUE = Regex("""(?i)\b([a-z_-]*(?:api[_-]?key|token|secret|password))(["']?\s*[:=]\s*["']?)[^\s"',&]+""")
private val API_KEY = Regex("""\b(sk-(?:ant-)?)[A-Za-z0-9_-]{8,}""")

/** Masks credentials (authorization headers, `token=`-style pairs, `sk-` API keys) in [text]. */
fun redact(text: String): String = text
    .replace(AUTH_HEADER) { "${it.groupValues[1]}…REDACTED" }
    .replace(KEY_VALUE) { "${it.groupValues[1]}${it.groupValues[2]}…REDACTED" }
    .replace(API_KEY) { "${it.groupValues[1]}…REDACTED" }
