package com.seldaro.ai.ai

/** A parsed remote model id: `@<target>/<modelId>`. */
data class RemoteModelRef(val target: String, val modelId: String) {
    val id: String get() = "@$target/$modelId"

    companion object {
        /** Parses `@mac/gemma3:27b` → RemoteModelRef("mac", "gemma3:27b"). Null if not a remote id. */
        fun parse(id: String): RemoteModelRef? {
            if (!id.startsWith("@")) return null
            // The first slash splits, so a model id may itself contain '/'.
            val slash = id.indexOf('/')
            // Rejects no slash (-1), an empty target ("@/x") and an empty model id ("@mac/").
            if (slash < 2 || slash == id.lastIndex) return null
            return RemoteModelRef(id.substring(1, slash), id.substring(slash + 1))
        }
    }
}
