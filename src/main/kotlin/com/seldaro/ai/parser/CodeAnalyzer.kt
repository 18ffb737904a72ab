package com.seldaro.ai.parser

/**
 * Post-processing analyzer that extracts type relationships,
 * call edges, and code metrics from parsed source code.
 *
 * Uses regex-based analysis on chunk and symbol data.
 */
object CodeAnalyzer {

    // ── Type relation extraction ─────────────────────────────

    /**
     * Extract type relations from parsed symbols.
     *
     * Looks at class/interface/struct signatures for:
     * - extends X
     * - implements X (or : X in Kotlin/Swift)
     * - use Module (Elixir)
     */
    fun extractTypeRelations(
        symbols: List<ParsedSymbol>,
        language: String
    ): List<ParsedTypeRelation> {
        val relations = mutableListOf<ParsedTypeRelation>()

        symbols.forEachIndexed { index, sym ->
            val sig = sym.signature ?: return@forEachIndexed
            // Only type-like kinds are used. symbolIndex is the position in `symbols`, which is
            // how each relation points back to its child type.
            if (sym.kind !in setOf("class", "data_class", "sealed_class", "abstract_class",
                    "interface", "struct", "enum", "object", "trait")) return@forEachIndexed

            val parents = extractParentTypes(sig, language)
            parents.forEach { (parentName, relType) ->
                relations.add(ParsedTypeRelation(
                    childSymbolIndex = index,
                    parentName = parentName,
                    kind = relType
                ))
            }
        }

        return relations
    }

    /**
     * Parse parent types from a type declaration signature.
     *
     * Returns list of (parentName, relationType) pairs.
     */
    private fun extractParentTypes(
        signature: String,
        language: String
    ): List<Pair<String, String>> {
        val results = mutableListOf<Pair<String, String>>()

        when (language) {
            // Java, C#, TypeScript, JavaScript, PHP, Dart
            "java", "csharp", "typescript", "javascript", "php", "dart" -> {
                // extends X
                EXTENDS_REGEX.find(signature)?.let { m ->
                    results.add(m.groupValues[1] to "extends")
                }
                // implements X, Y
                IMPLEMENTS_REGEX.find(signature)?.let { m ->
                    val types = parseCommaSeparatedTypes(m.groupValues[1])
                    types.forEach { results.add(it to "implements") }
                }
            }

            // Kotlin/Scala: class Foo : Bar, Baz
            "kotlin", "scala" -> {
                // Extract everything after the first `:` (skipping the class name), or after
                // `extends` in Scala, where `with` separates the parents
                // Parameter lists are dropped first, so the `:` of `(val r: Double)` is not taken
                // for the start of the parent list; the match runs from the first `:` left.
                var header = signature
                while (PAREN_GROUP_REGEX.containsMatchIn(header)) header = header.replace(PAREN_GROUP_REGEX, "")
                val parentsMatch = (if (language == "scala") SCALA_EXTENDS_REGEX else COLON_PARENTS_REGEX)
                    .find(header) ?: return results
                val allParents = parentsMatch.groupValues[1].replace(SCALA_WITH_REGEX, ",")

                val types = parseCommaSeparatedTypes(allParents)
                // All parents are tagged "extends" because the colon list does not say which are
                // classes and which are interfaces.
                types.forEach { results.add(it to "extends") }
            }

            // Swift: class Foo: BarProtocol, BazProtocol
            "swift" -> {
                val colonMatch = COLON_PARENTS_REGEX.find(signature) ?: return results
                val allParents = colonMatch.groupValues[1]
                val types = parseCommaSeparatedTypes(allParents)
                types.forEach { results.add(it to "conforms_to") }
            }

            // Python: class Foo(Bar, Bazzo):
            "python" -> {
                // Uses the first parenthesised group only. `class Foo:` with no parentheses gives
                // no relations.
                val parenMatch = PYTHON_PARENTS_REGEX.find(signature) ?: return results
                val parents = parseCommaSeparatedTypes(parenMatch.groupValues[1])
                parents.forEach { results.add(it to "extends") }
            }

            // Ruby: class Foo < Bar
            "ruby" -> {
                RUBY_SUPER_REGEX.find(signature)?.let { m ->
                    results.add(m.groupValues[1] to "extends")
                }
            }

            // Elixir: use Module
            "elixir" -> {
                ELIXIR_USE_REGEX.find(signature)?.let { m ->
                    results.add(m.groupValues[1] to "mixin")
                }
            }

            // Rust: impl Trait for Type
            "rust" -> {
                // Group 1 is the trait. The implementing type in group 2 is not used.
                RUST_IMPL_REGEX.find(signature)?.let { m ->
                    results.add(m.groupValues[1] to "implements")
                }
            }

            // Go: no inheritance
            "go" -> {
            }

            // Haskell: instance Class Type
            "haskell" -> {
                // Group 1 is the class name. The type in group 2 is not used.
                HASKELL_INSTANCE_REGEX.find(signature)?.let { m ->
                    results.add(m.groupValues[1] to "implements")
                }
            }
        }

        // Languages not listed, and Go, yield an empty list.
        return results
    }

    /**
     * Parse a comma-separated list of type names, stripping generic
     * and constructor arguments and keeping names that start with
     * an uppercase letter.
     */
    private fun parseCommaSeparatedTypes(raw: String): List<String> {
        // Commas are split before generic arguments are removed. A name is kept only if it starts
        // with an uppercase letter after everything from `<` or `(` onward is cut, so `Bar<T>()`
        // becomes `Bar`.
        return raw.split(",")
            .map { it.trim() }
            .map { s ->
                // Strip generic and constructor arguments
                s.substringBefore("<")
                    .substringBefore("(")
                    .trim()
            }
            .filter { it.isNotEmpty() && it[0].isUpperCase() }
    }

    // ── Call edge extraction ─────────────────────────────────

    /**
     * Extract call edges from parsed chunks.
     *
     * Looks for function/method calls within each chunk's body.
     * Common patterns:
     * - functionName(
     * - self.methodName(
     * - this.methodName(
     */
    fun extractCallEdges(
        symbols: List<ParsedSymbol>,
        chunks: List<ParsedChunk>
    ): List<ParsedCallEdge> {
        val edges = mutableListOf<ParsedCallEdge>()

        chunks.forEach { chunk ->
            if (chunk.kind !in setOf("function", "method", "constructor", "init")) return@forEach

            // Skips chunks with no symbol index, an index outside `symbols`, or a symbol without a
            // name.
            val callerIdx = chunk.symbolIndex ?: return@forEach
            val caller = symbols.getOrNull(callerIdx) ?: return@forEach
            val callerName = caller.name ?: return@forEach

            val lines = chunk.content.split("\n")
            lines.forEachIndexed { lineOffset, line ->
                // Skip comment lines
                val trimmed = line.trim()
                // Lines starting with `*` are skipped as the inner lines of block comments.
                if (trimmed.startsWith("//") || trimmed.startsWith("#") || trimmed.startsWith("*")) return@forEachIndexed

                // Any identifier followed by `(` counts as a call, so `this.foo(` yields `foo`.
                // Keywords, the caller's own name and one-letter names are dropped.
                FUNCTION_CALL_REGEX.findAll(trimmed).forEach { m ->
                    val callee = m.groupValues[1]
                    // Filter out language keywords and self-recursion
                    if (callee !in commonKeywords && callee != callerName && callee.length > 1) {
                        edges.add(ParsedCallEdge(
                            callerSymbolIndex = callerIdx,
                            calleeName = callee,
                            lineNumber = chunk.startLine + lineOffset
                        ))
                    }
                }
            }
        }

        return edges
    }

    // ── Code metrics ─────────────────────────────────────────

    /**
     * Compute code metrics from parsed content.
     */
    fun computeMetrics(
        content: String,
        symbols: List<ParsedSymbol>,
        chunks: List<ParsedChunk>
    ): FileMetrics {
        // Splitting on "\n" leaves an empty last element when the content ends with a newline.
        // That element counts as a blank line and in totalLines, and empty content yields one
        // blank line.
        val lines = content.split("\n")
        val totalLines = lines.size
        var codeLines = 0
        var commentLines = 0
        var blankLines = 0

        // Line classification
        var inBlockComment = false
        for (line in lines) {
            val trimmed = line.trim()
            when {
                trimmed.isEmpty() -> blankLines++
                inBlockComment -> {
                    commentLines++
                    if (trimmed.contains("*/")) inBlockComment = false
                }
                trimmed.startsWith("/*") -> {
                    commentLines++
                    inBlockComment = true
                    if (trimmed.contains("*/")) inBlockComment = false
                }
                // `#` and `--` count as comments in every language, so a line such as a C
                // `#include` counts here as a comment line.
                trimmed.startsWith("//") || trimmed.startsWith("#") ||
                    trimmed.startsWith("--") -> commentLines++
                else -> codeLines++
            }
        }

        // Cyclomatic complexity — count branching keywords per function
        var totalComplexity = 0
        var maxFunctionComplexity = 0

        val functionKinds = setOf("function", "method", "constructor", "init")
        val classKinds = setOf("class", "data_class", "sealed_class", "abstract_class",
            "interface", "struct", "enum", "object", "trait")

        // Function and class counts come from symbols, while complexity and length come from
        // chunks, so the two totals can differ.
        val functionCount = symbols.count { it.kind in functionKinds }
        val classCount = symbols.count { it.kind in classKinds }

        // Estimate complexity per function chunk
        var avgFuncLength = 0.0
        var funcLengthSum = 0

        chunks.filter { it.kind in functionKinds }.forEach { chunk ->
            val func = chunk.content
            // Each function chunk starts at 1 and adds one per keyword match. A body with one `if`
            // and one `&&` scores 3. An `else if` matches both the `if` and `else if` patterns, so
            // it adds 2.
            var complexity = 1 // base path
            complexityKeywords.forEach { kw ->
                complexity += kw.findAll(func).count()
            }
            totalComplexity += complexity
            maxFunctionComplexity = maxOf(maxFunctionComplexity, complexity)

            // The line span is inclusive: startLine 10 and endLine 14 give 5.
            funcLengthSum += chunk.endLine - chunk.startLine + 1
        }

        // Averages over function chunks only. With no function chunks the average stays 0.0
        // instead of dividing by zero.
        if (chunks.filter { it.kind in functionKinds }.isNotEmpty()) {
            avgFuncLength = funcLengthSum.toDouble() / chunks.filter { it.kind in functionKinds }.size
        }

        return FileMetrics(
            totalLines = totalLines,
            codeLines = codeLines,
            commentLines = commentLines,
            blankLines = blankLines,
            cyclomaticComplexity = totalComplexity,
            maxFunctionComplexity = maxFunctionComplexity,
            functionCount = functionCount,
            classCount = classCount,
            avgFunctionLength = avgFuncLength
        )
    }

    // ── Shared state ─────────────────────────────────────────

    private val commonKeywords = setOf(
        "if", "else", "for", "while", "do", "switch", "case", "when",
        "return", "throw", "try", "catch", "finally",
        "new", "delete", "typeof", "instanceof", "sizeof", "alignof",
        "await", "yield", "import", "export", "from", "as", "in", "of",
        "is", "not", "and", "or", "with", "assert", "print", "println",
        "super", "self", "this", "null", "nil", "true", "false",
        "let", "var", "val", "const", "static",
        "void", "int", "long", "float", "double", "boolean", "string",
        "class", "struct", "enum", "interface", "fun", "func", "function", "def", "fn",
        "package", "module", "require", "include", "use"
    )

    private val complexityKeywords = listOf(
        Regex("""\bif\b"""), Regex("""\belse\s+if\b"""), Regex("""\belif\b"""),
        Regex("""\bfor\b"""), Regex("""\bwhile\b"""), Regex("""\bdo\b"""),
        Regex("""\bcatch\b"""), Regex("""\bcase\b"""), Regex("""\bwhen\b"""),
        Regex("""\b\?\b"""), Regex("""&&"""), Regex("""\|\|""")
    )

    private val FUNCTION_CALL_REGEX =
        Regex("""\b([a-zA-Z_]\w*)\s*\(""")

    private val COLON_PARENTS_REGEX =
        Regex(""":\s*(.+?)(?:\s*\{|\s+where\b|$)""")

    private val SCALA_EXTENDS_REGEX =
        Regex("""\bextends\s+(.+?)(?:\s*\{|$)""")

    private val SCALA_WITH_REGEX =
        Regex("""\s+with\s+""")

    private val PAREN_GROUP_REGEX =
        Regex("""\([^()]*\)""")

    private val EXTENDS_REGEX =
        Regex("""extends\s+(\w+)""")

    private val IMPLEMENTS_REGEX =
        Regex("""implements\s+(.+?)(?:\s*\{|$)""")

    private val PYTHON_PARENTS_REGEX =
        Regex("""\((.+?)\)""")

    private val RUST_IMPL_REGEX =
        Regex("""impl\s+(\w+)\s+for\s+(\w+)""")

    private val RUBY_SUPER_REGEX =
        Regex("""<\s*(\w+)""")

    private val ELIXIR_USE_REGEX =
        Regex("""use\s+(\w+)""")

    private val HASKELL_INSTANCE_REGEX =
        Regex("""instance\s+(\w+)\s+(\w+)""")
}
