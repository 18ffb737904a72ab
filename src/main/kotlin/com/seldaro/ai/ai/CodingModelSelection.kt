package com.seldaro.ai.ai

private val CODING_MODEL_HINTS = listOf(
    "coder", "code-", "codestral", "codegemma", "codellama", "starcoder", "deepseek-coder",
    "qwen2.5-coder", "qwen3-coder"
)

fun pickCodingModelId(models: List<AIModel>): String {
    // Empty input returns an empty id instead of letting first() throw.
    if (models.isEmpty()) return ""
    // Prefer the first model whose id or name hints at a coding model; otherwise fall back to the first model.
    val coding = models.firstOrNull { m ->
        val hay = "${m.id} ${m.displayName ?: m.name}".lowercase()
        CODING_MODEL_HINTS.any { hay.contains(it) }
    }
    return (coding ?: models.first()).id
}
