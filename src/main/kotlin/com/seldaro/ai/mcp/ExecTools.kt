/*
 * Implements two tool handlers on ToolDispatcherImpl that run external programs through
 * processRunner as argument lists and turn the outcome into a ToolCallResult. handleRunTests
 * checks the optional filter and command, then builds an argv either from the given command or by
 * detecting build files among the indexed files. It runs that argv in the first indexed directory
 * and reports the exit code, failure lines and trimmed output. handleFormatFile checks the path,
 * picks a formatter by file extension, runs it, and tells apart success, a missing formatter and
 * other failures.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.json.JsonObject

// ---------------------------------------------------------------------------
// run_tests
// ---------------------------------------------------------------------------

suspend fun ToolDispatcherImpl.handleRunTests(arguments: JsonObject?): ToolCallResult {
    // An absent runner and an unsupported one both give the same text result, not an error result.
    val runner = processRunner
        ?: return textResult("Test execution not available on this platform.")
    if (!runner.isSupported) return textResult("Test execution not available on this platform.")

    val filter = arguments?.stringOrNull("filter")
    // Only the first fetched directory is used as the working dir. With none indexed, the tool
    // stops here, before the command is checked.
    val dirs = repository.fetchAllDirectories()
    val workingDir = dirs.firstOrNull()?.path
        ?: return errorResult("No indexed directory found. Index a project first.")

    // Validate the `filter` argument against a strict pattern so shell
    // metacharacters, quotes or pipes can't flow into the command (or into
    // Gradle's `--tests <pattern>` wildcard pattern).
    if (filter != null && !TEST_FILTER_REGEX.matches(filter)) {
        return errorResult(
            "Error: 'filter' may only contain [A-Za-z0-9_.*] characters " +
                "(got: '${filter.take(64)}')",
        )
    }

    val command = arguments?.stringOrNull("command")

    if (command != null && !command.isNullOrBlank()) {
        // Splitting on any run of whitespace and dropping blanks turns "  npm   test " into [npm,
        // test]. The same split is repeated later to build argv.
        val tokens = command.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        val first = tokens.firstOrNull().orEmpty()
        // Stripping a leading "./" lets "./gradlew" match the same allowlist entry as "gradlew".
        // The unnormalized token is the one that ends up in argv.
        val normalizedFirst = first.removePrefix("./")

        // The first token must exactly match an allowed runner.
        if (normalizedFirst !in ALLOWED_TEST_RUNNERS) {
            return errorResult(
                "Error: 'command' first token must be one of " +
                    "[${ALLOWED_TEST_RUNNERS.joinToString(", ")}] " +
                    "(got: '${first.take(64)}')",
            )
        }

        // Runners that dispatch by subcommand must be given an allowed
        // subcommand as the second token.
        val secondToken = tokens.getOrNull(1)
        // Only the second token is checked here, and tokens after it pass through unchanged.
        if (normalizedFirst in NPM_STYLE_TEST_RUNNERS) {
            // Strict allowlist on the second token.
            if (secondToken == null || secondToken !in NPM_STYLE_ALLOWED_SUBCOMMANDS) {
                // trim drops the trailing space when there is no second token, so a bare "npm" is
                // reported as 'npm'.
                val got = "$normalizedFirst ${secondToken.orEmpty()}".trim()
                return errorResult(
                    "Error: '$normalizedFirst' commands must start with one of " +
                        "[${NPM_STYLE_ALLOWED_SUBCOMMANDS.joinToString(", ")}] " +
                        "(got: '$got'). Subcommands like exec/x/dlx/create/init download " +
                        "and run arbitrary packages and are refused.",
                )
            }
        } else if (normalizedFirst in TEST_ONLY_SUBCOMMAND_RUNNERS) {
            // Any second token other than exactly "test" is refused, including a missing one.
            if (secondToken != "test") {
                val got = "$normalizedFirst ${secondToken.orEmpty()}".trim()
                return errorResult(
                    "Error: '$normalizedFirst' commands must be '$normalizedFirst test' " +
                        "(got: '$got'). '$normalizedFirst run' executes build output (or, " +
                        "for go, can fetch and run a remote module) and is refused.",
                )
            }
        }
    }

    // A blank command is treated the same as no command and falls through to auto-detection.
    val argv: List<String> = if (command == null || command.isNullOrBlank()) {
        // Auto-detect: look for build files
        val allFiles = repository.listFiles()
        val indexedFiles = allFiles.map { it.relativePath }.toSet()
        when {
            // Branches are tried in order, so a project with both Gradle files and package.json
            // runs Gradle. This first branch matches an indexed gradlew, any full path containing
            // "gradlew" but not ".gradle" while some directory exists, or a Gradle build script.
            indexedFiles.any { it == "gradlew" || it.endsWith("/gradlew") } ||
                dirs.any { dir ->
                    runCatching { dir.path.isNotEmpty() }.getOrDefault(false) &&
                        allFiles.any { f ->
                            f.fullPath.contains("gradlew") && !f.fullPath.contains(".gradle")
                        }
                } ||
                allFiles.any { it.relativePath.endsWith("build.gradle.kts") || it.relativePath.endsWith("build.gradle") } -> {
                buildList {
                    add("./gradlew")
                    add("test")
                    if (filter != null) {
                        add("--tests")
                        // The filter is wrapped in wildcards, so filter "Parser" becomes --tests
                        // *Parser*, which matches any test name containing it.
                        add("*$filter*")
                    }
                }
            }
            allFiles.any { it.relativePath == "package.json" || it.relativePath.endsWith("/package.json") } -> {
                // The npm, cargo and go branches never pass the filter on.
                listOf("npm", "test")
            }
            // Any indexed .py file selects pytest, but only after the Gradle and package.json
            // checks have failed.
            allFiles.any { it.relativePath == "setup.py" || it.relativePath == "pyproject.toml" || it.relativePath.endsWith(".py") } -> {
                buildList {
                    add("pytest")
                    if (filter != null) {
                        add("-k")
                        add(filter)
                    }
                }
            }
            allFiles.any { it.relativePath == "Cargo.toml" || it.relativePath.endsWith("/Cargo.toml") } -> {
                listOf("cargo", "test")
            }
            allFiles.any { it.relativePath == "go.mod" || it.relativePath.endsWith("/go.mod") } -> {
                listOf("go", "test", "./...")
            }
            else -> {
                return textResult("Could not auto-detect test command. Provide 'command' explicitly.")
            }
        }
    } else {
        // The filter is appended only when the joined command text contains "gradle" or "pytest".
        // That substring test also matches "gradlew", so "./gradlew test" gets --tests *X*, while
        // other runners get no filter.
        val tokens = command.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        // Append filter as a structured arg — never via shell interpolation.
        if (filter != null) {
            when {
                "gradle" in tokens.joinToString(" ") -> tokens + listOf("--tests", "*$filter*")
                "pytest" in tokens.joinToString(" ") -> tokens + listOf("-k", filter)
                else -> tokens
            }
        } else {
            tokens
        }
    }

    // argv is handed over as separate arguments, so the filter stays a single argument.
    val result = runner.executeArgv(argv, workingDir)

    // Truncate output to 200 lines / 5000 chars
    val combined = buildString {
        if (result.stdout.isNotBlank()) append(result.stdout)
        if (result.stderr.isNotBlank()) {
            // A newline separates stderr from stdout only when stdout was appended, so the text
            // never starts with a blank line.
            if (isNotEmpty()) append('\n')
            append(result.stderr)
        }
    }
    // The line cap applies first, then the character cap keeps the tail. For example, 300 lines of
    // 40 chars become the last 200 lines (about 8000 chars), then the last 5000 chars, which may
    // start partway through a line.
    val truncatedLines = combined.lines().takeLast(200).joinToString("\n")
    val truncated = if (truncatedLines.length > 5000) truncatedLines.takeLast(5000) else truncatedLines

    val text = buildString {
        appendLine("Test command: ${argv.joinToString(" ")}")
        appendLine("Working dir:  $workingDir")
        appendLine("Exit code:    ${result.exitCode}")
        appendLine()
        // PASSED or FAILED depends only on the exit code, not on the output text.
        if (result.exitCode == 0) appendLine("Result: PASSED") else appendLine("Result: FAILED")
        appendLine()
        if (truncated.isNotBlank()) {
            // Extract common failure patterns for quick reading
            val failureLines = truncated.lines().filter { line ->
                line.contains("FAILED") || line.contains("FAIL:") ||
                    line.contains("AssertionError") || line.contains("expected:") ||
                    (line.trim().startsWith("E ")) ||
                    (line.contains("> Task :") && line.contains("FAILED"))
            }
            if (failureLines.isNotEmpty()) {
                // With 35 matches, this prints "First 20 failure(s):", the first 20 lines, then
                // "... and 15 more".
                appendLine("First ${minOf(failureLines.size, 20)} failure(s):")
                failureLines.take(20).forEach { appendLine("  $it") }
                if (failureLines.size > 20) appendLine("  ... and ${failureLines.size - 20} more")
                appendLine()
            }
            appendLine("--- Output (capped at 5000 chars) ---")
            append(truncated)
            appendLine()
        }
    }
    return textResult(text)
}

// ---------------------------------------------------------------------------
// format_file(path)
// ---------------------------------------------------------------------------

suspend fun ToolDispatcherImpl.handleFormatFile(arguments: JsonObject?): ToolCallResult {
    val runner = processRunner
        ?: return textResult("Format execution not available on this platform.")
    if (!runner.isSupported) return textResult("Format execution not available on this platform.")

    val path = arguments?.stringOrNull("path")
        ?: return errorResult("'path' required")

    // validateSafePath returns a message when the path is refused, or null to continue.
    validateSafePath(path)?.let { return errorResult(it) }

    val ext = path.substringAfterLast('.', "")
    val (formatterArgv, language, installHint) = when (ext.lowercase()) {
        "kt", "kts" -> Triple(
            listOf("ktlint", "--format", path),
            "Kotlin",
            "ktlint",
        )
        "swift" -> Triple(
            listOf("swift-format", "--in-place", path),
            "Swift",
            "swift-format",
        )
        "py" -> Triple(
            listOf("black", path),
            "Python",
            "black",
        )
        "ts", "tsx" -> Triple(
            listOf("prettier", "--write", path),
            "TypeScript",
            "prettier",
        )
        "js", "jsx", "mjs", "cjs" -> Triple(
            listOf("prettier", "--write", path),
            "JavaScript",
            "prettier",
        )
        "rs" -> Triple(
            listOf("rustfmt", path),
            "Rust",
            "rustfmt",
        )
        "go" -> Triple(
            listOf("gofmt", "-w", path),
            "Go",
            "gofmt (included with Go)",
        )
        else -> return textResult("No formatter configured for extension '.$ext'.")
    }

    val dirs = repository.fetchAllDirectories()
    // Unlike run_tests, formatting goes ahead without an indexed directory, with workingDir left
    // null.
    val workingDir = dirs.firstOrNull()?.path

    // The path is passed exactly as given, so a relative path resolves against workingDir.
    val result = runner.executeArgv(formatterArgv, workingDir)

    return if (result.exitCode == 0) {
        textResult(buildString {
            appendLine("Formatted successfully: $path")
            // stdout and stderr are joined with no separator between them.
            val output = (result.stdout + result.stderr).trim()
            if (output.isNotBlank()) {
                appendLine()
                appendLine(output)
            }
        })
    } else if (result.stderr.trim().contains("not found", ignoreCase = true) ||
        result.stderr.trim().contains("command not found", ignoreCase = true) ||
        result.exitCode == 127
    ) {
        textResult("Formatter not found for $language. Install $installHint.")
    } else {
        // Any other nonzero exit reports both streams, each one after a blank line.
        textResult(buildString {
            appendLine("Formatter exited with code ${result.exitCode} for: $path")
            val out = result.stdout.trim()
            val err = result.stderr.trim()
            if (out.isNotBlank()) { appendLine(); appendLine(out) }
            if (err.isNotBlank()) { appendLine(); appendLine(err) }
        })
    }
}
