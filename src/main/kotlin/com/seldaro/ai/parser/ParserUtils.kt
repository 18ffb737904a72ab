package com.seldaro.ai.parser

object ParserUtils {
    // Line windows fill the gaps that structural chunks do not cover.
    // Consecutive windows overlap by WINDOW_OVERLAP_LINES lines.
    const val WINDOW_CHUNK_KIND = "window"
    const val WINDOW_LINES = 60
    const val WINDOW_OVERLAP_LINES = 10
    const val MAX_WINDOWS_PER_FILE = 400

    /**
     * Returns the exclusive 0-based end, which equals the 1-based closing line. Braces are counted
     * wherever they appear. If no brace opens or the block never closes, the block is the single
     * line at fromLine.
     */
    fun findClosingBrace(lines: List<String>, fromLine: Int): Int {
        var depth = 0; var found = false
        for (i in fromLine until lines.size) {
            for (c in lines[i]) { if (c=='{') { depth++; found=true }; if (c=='}') depth-- }
            // If a brace depth hits zero meaning the current block is closed
            if (found && depth<=0) return i+1
        }
        return fromLine+1
    }

    /** Whether a block opens on this line or, in next-line brace style, at the start of the next. */
    fun opensBlock(lines: List<String>, line: Int): Boolean =
        '{' in lines[line] || lines.getOrNull(line+1)?.trimStart()?.startsWith('{') == true

    fun findIndentEnd(lines: List<String>, fromLine: Int, baseIndent: Int): Int {
        for (i in fromLine+1 until lines.size) {
            val line=lines[i]; val trimmed=line.trim()
            if (trimmed.isEmpty()) continue
            val indent=line.takeWhile{it==' '||it=='\t'}.length
            // Blank lines never end a block, and a tab counts as one column like a space.
            if (indent<=baseIndent) return i
        }
        return lines.size
    }

    fun extractSignature(line: String): String {
        val trimmed=line.trim(); val brace=trimmed.indexOf('{')
        return if (brace>=0) trimmed.substring(0,brace).trim() else trimmed
    }

    fun buildBraceChunks(lines: List<String>, symbols: List<ParsedSymbol>): List<ParsedChunk> =
        symbols.mapIndexedNotNull { idx, sym ->
            val s=sym.lineNumber-1; if (s !in lines.indices) return@mapIndexedNotNull null
            // Prefer explicit endLine if provided
            val e=sym.endLine ?: findClosingBrace(lines,s); val chunk=lines.subList(s,minOf(e,lines.size))
            // Create a ParsedChunk for this block
            ParsedChunk(sym.name,sym.kind,sym.lineNumber,e,chunk.joinToString("\n"),idx)
        }

    fun buildIndentChunks(lines: List<String>, symbols: List<ParsedSymbol>): List<ParsedChunk> =
        symbols.mapIndexedNotNull { idx, sym ->
            val s=sym.lineNumber-1; if (s !in lines.indices) return@mapIndexedNotNull null
            // Use indentation to decide where the block ends for indent-based languages
            val indent=lines[s].takeWhile{it==' '||it=='\t'}.length
            // Compute end line using indentation logic or explicit endLine
            val e=sym.endLine ?: findIndentEnd(lines,s,indent); val chunk=lines.subList(s,minOf(e,lines.size))
            // Create a ParsedChunk entry
            ParsedChunk(sym.name,sym.kind,sym.lineNumber,e,chunk.joinToString("\n"),idx)
        }

    // Cover lines that no structural chunk already covers.
    fun buildWindowChunks(
        lines: List<String>,
        covered: List<ParsedChunk>,
        windowLines: Int = WINDOW_LINES,
        overlapLines: Int = WINDOW_OVERLAP_LINES,
        maxWindows: Int = MAX_WINDOWS_PER_FILE,
    ): List<ParsedChunk> {
        if (lines.isEmpty() || windowLines <= 0) return emptyList()
        val coveredLine = BooleanArray(lines.size)
        for (chunk in covered) {
            // startLine is 1-based and endLine is used as an exclusive 0-based bound, both clamped
            // to the file.
            val from = (chunk.startLine - 1).coerceAtLeast(0)
            val to = chunk.endLine.coerceAtMost(lines.size)
            for (i in from until to) coveredLine[i] = true
        }
        val step = (windowLines - overlapLines).coerceAtLeast(1)
        val out = ArrayList<ParsedChunk>()
        var i = 0
        while (i < lines.size && out.size < maxWindows) {
            // Skip ahead past lines a structural chunk already covers
            if (coveredLine[i]) { i++; continue }
            // Extend the run of uncovered lines, then window it
            var end = i
            while (end < lines.size && !coveredLine[end]) end++
            var start = i
            while (start < end && out.size < maxWindows) {
                val windowEnd = minOf(start + windowLines, end)
                val body = lines.subList(start, windowEnd)
                // All-blank windows are skipped and do not count against maxWindows.
                if (body.any { it.isNotBlank() }) {
                    out.add(
                        ParsedChunk(
                            "lines ${start + 1}-$windowEnd",
                            WINDOW_CHUNK_KIND,
                            start + 1,
                            windowEnd,
                            body.joinToString("\n"),
                            null,
                        )
                    )
                }
                // Stop once a window reaches the run end, so no window lies wholly inside the
                // previous one.
                if (windowEnd >= end) break
                start += step
            }
            i = end
        }
        return out
    }
}
