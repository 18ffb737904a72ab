package com.seldaro.ai.model

/**
 * The source files a grounded reply drew its context from. [files] are the
 * cited paths in first-seen order; [scope] is the grounding scope as phrased
 * in the pack header, or null when unknown.
 */
data class GroundingCitation(
    val files: List<String> = emptyList(),
    val scope: String? = null
) {
    val isEmpty: Boolean get() = files.isEmpty()

    /** The caption: "Grounded on N files", or a note when grounding found nothing. */
    fun label(): String = when {
        files.isEmpty() -> "Grounding found nothing in the index"
        files.size == 1 -> "Grounded on 1 file"
        else -> "Grounded on ${files.size} files"
    }

    companion object {
        /** Cap on the number of cited files. */
        private const val MAX_FILES = 12

        /** A relevant-code item: `- \`path:start-end\``. */
        private val RELEVANT_CODE_LINE = Regex("""^- `([^`]+)`""")

        /** A symbol block header: `defined — path:line-end`. */
        private val DEFINED_LINE = Regex("""^defined — (.+?):\d+(?:-\d+)?\s*$""")

        /** A symbol block caller: `- path:line`. */
        private val CALLER_LINE = Regex("""^- (\S+?):\d+\s*$""")

        /** The scope clause of a pack header: `_Scope: …_`. */
        private val SCOPE_LINE = Regex("""^_Scope: (.+?)\.?_$""")

        /**
         * Parse the files a pack actually contained from its own section structure.
         * Only items under `## Relevant code` and `## Symbol` sections are collected.
         */
        fun fromPack(pack: String): GroundingCitation {
            val files = LinkedHashSet<String>() // dedupes while keeping first-seen order
            var scope: String? = null
            var citing = false
            var inFence = false
            for (raw in pack.lineSequence()) {
                // Trimming lets indented lines match the anchored patterns.
                val line = raw.trim()
                // Lines inside fenced code blocks are skipped.
                if (line.startsWith("```")) {
                    // An unclosed fence hides every later line.
                    inFence = !inFence
                    continue
                }
                if (inFence) continue
                if (line.startsWith("## ")) {
                    // Any other level-two header ends citing until a matching header appears.
                    citing = line.startsWith("## Relevant code") || line.startsWith("## Symbol")
                    continue
                }
                // Only the first scope line counts.
                if (scope == null) {
                    SCOPE_LINE.find(line)?.let { scope = it.groupValues[1] }
                }
                // Scope is checked before this, so the loop keeps running past the file cap and
                // outside cited sections to still find a later scope line.
                if (!citing || files.size >= MAX_FILES) continue
                // The file location the line cites, stripped of any line suffix.
                val cited = RELEVANT_CODE_LINE.find(line)?.groupValues?.get(1)?.let { stripLineSuffix(it) }
                    ?: DEFINED_LINE.find(line)?.groupValues?.get(1)
                    ?: CALLER_LINE.find(line)?.groupValues?.get(1)
                // The set ignores repeats, so MAX_FILES counts distinct files.
                if (!cited.isNullOrBlank()) files.add(cited)
            }
            return GroundingCitation(files.toList(), scope)
        }

        /** `a/b/File.kt:120-160` → `a/b/File.kt`; paths without a `:digits` tail pass through. */
        private fun stripLineSuffix(location: String): String {
            val cut = location.lastIndexOf(':')
            // With no colon, or one only at index 0, nothing is cut.
            if (cut <= 0) return location
            val tail = location.substring(cut + 1)
            // Only a line or start-end tail is cut: "File.kt:42" or "File.kt:42-60" gives "File.kt".
            return if (!tail.matches(Regex("""\d+(?:-\d+)?"""))) location else location.substring(0, cut)
        }
    }
}
