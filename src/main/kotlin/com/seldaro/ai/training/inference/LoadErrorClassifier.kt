package com.seldaro.ai.training.inference

import com.seldaro.ai.training.FailureCodes

/**
 * Recognise known native load-failure signatures in runtime output.
 *
 * This is a **pure function of the log text** — it needs no Android API,
 * so it is unit-testable on the JVM and usable from any host.  Callers pass
 * the lines captured while the runtime run (stderr plus whatever was
 * streamed), and receive the first high-confidence classification.
 *
 * Recognised signatures:
 *  - missing shared library (dlopen): `error while loading shared libraries: libX.so`
 *  - unsupported architecture: `unknown model architecture: 'NAME'`
 *  - out of memory: CUDA/malloc failure wording
 *  - missing model file: `failed to open GGUF file 'PATH'`
 *  - LoRA adapter problems: llama.cpp's lora messages
 *
 * Matching is conservative: a class is recorded only when a pattern matches,
 * so an unknown failure leaves the verdict to the exit code instead of
 * guessing.
 */
object LoadErrorClassifier {

    /**
     * llama.cpp reports an unrecognised architecture as
     * `unknown model architecture: 'NAME'`.
     */
    private val ARCH_LINE = Regex("""unknown model architecture:\s*'([^']*)'""")

    /** Markers of a missing / unresolvable native shared library. */
    private val NATIVE_PATTERNS = listOf(
        "error while loading shared libraries",
        "cannot open shared object file",
        "library not loaded",
        "image not found",
        ".dll was not found",
        "the specified module could not be found",
        "cuda driver version is insufficient",
        "no cuda-capable device is detected",
        "failed to initialize cuda",
        "ggml_cuda_init: failed",
        "no kernel image is available",
        "unsatisfiedlinkerror",
        "no native library is found",
    )

    /** Markers of the GPU/host running out of memory while loading. */
    private val OOM_PATTERNS = listOf(
        "out of memory",
        "outofmemory",
        "failed to allocate",
        "unable to allocate",
        "cudamalloc failed",
        "std::bad_alloc",
        "erroroutofdevicememory",
        "erroroutofhostmemory",
        "insufficient memory",
        "not enough memory",
        "failed to create metal buffer",
    )

    /** Markers of a model file that could not be opened. */
    private val FILE_PATTERNS = listOf(
        "failed to open gguf file",
        "no such file or directory",
        "failed to open file",
    )

    /**
     * LoRA-adapter rejection messages — mismatched base model or malformed
     * adapter.
     */
    private val ADAPTER_PATTERNS = listOf(
        "maybe wrong base model",
        "does not exist in base model",
        "lora tensor pair for",
        "model arch and lora arch mismatch",
        "expect general.type to be 'adapter'",
        "failed to load lora adapter",
    )

    /** Lines worth surfacing as the terminal load error when nothing else matched. */
    private val ERROR_HINTS = listOf("error", "failed", "fatal", "abort", "exception", "terminate")

    /**
     * Exit status 127 means the entry point could not be run at all — the
     * same class of failure as a missing native library.  Unlike every other
     * class it is recorded even when no log line matched a signature.
     */
    const val EXIT_CANNOT_EXECUTE = 127

    /** Classify one failed (or succeeded-but-empty) load from its output. */
    fun classify(lines: List<String>, exitCode: Int? = null): ClassifiedLoadError? {
        // Lowercase once so every pattern list can be matched case-insensitively. The original
        // lines are kept for evidence and messages.
        val lowered = lines.map { it.lowercase() }

        // Order matters: the first category to match wins. A dlopen line such as "cannot open
        // shared object file: No such file or directory" also contains a file pattern, so native
        // must be checked before file_missing.
        classifyFirstMatch(lines, lowered, NATIVE_PATTERNS)?.let { sample ->
            return ClassifiedLoadError(
                code = "native_library_missing",
                message = "The inference runtime could not load a library it needs: " +
                    sample,
                hint = FailureCodes.remedy("native_library_missing"),
                evidence = sample,
            )
        }

        // Runs on the original-case lines so the reported architecture name keeps its spelling.
        // The regex itself is case-sensitive.
        lines.firstNotNullOfOrNull { ARCH_LINE.find(it) }?.let { match ->
            val arch = match.groupValues[1]
            return ClassifiedLoadError(
                code = "arch_unsupported",
                message = "This llama.cpp build does not know the '$arch' architecture.",
                hint = FailureCodes.remedy("arch_unsupported"),
                evidence = match.value,
                arch = arch,
            )
        }

        // Checked before file patterns, so a line matching both is reported as out_of_memory.
        classifyFirstMatch(lines, lowered, OOM_PATTERNS)?.let { sample ->
            return ClassifiedLoadError(
                code = "out_of_memory",
                message = "The model did not fit in memory: $sample",
                hint = FailureCodes.remedy("out_of_memory"),
                evidence = sample,
            )
        }

        classifyFirstMatch(lines, lowered, FILE_PATTERNS)?.let { sample ->
            return ClassifiedLoadError(
                code = "file_missing",
                message = "A model file could not be opened: $sample",
                hint = FailureCodes.remedy("file_missing"),
                evidence = sample,
            )
        }

        // Adapter signatures come last. A line that also contains "failed to open file" is
        // therefore reported as file_missing, not as an adapter problem.
        classifyFirstMatch(lines, lowered, ADAPTER_PATTERNS)?.let { sample ->
            return ClassifiedLoadError(
                code = "adapter_base_mismatch",
                message = "The LoRA adapter does not match its base model: $sample",
                hint = "Import the adapter again bound to the base model it was trained on.",
                evidence = sample,
            )
        }

        // Unrecognised failure (or empty output): report the runtime's final
        // error-looking line as the evidence so the user has something real
        // to read, without over-claiming a classification.
        if (exitCode == EXIT_CANNOT_EXECUTE) {
            // Failed WITHOUT loading: the entry point never started.
            return ClassifiedLoadError(
                code = "native_library_missing",
                message = "The inference runtime could not start " +
                    "(exit status 127: a library or the program is missing).",
                hint = FailureCodes.remedy("native_library_missing"),
            )
        }
        // Takes the last hint line, not the first. Matching is by substring, so any line
        // containing e.g. "failed" or "error" counts.
        val lastError = lines.indices.lastOrNull { i ->
            ERROR_HINTS.any { lowered[i].contains(it) }
        }?.let { lines[it].trim() }
        // No verdict only when nothing looks like an error and the exit status is absent or zero.
        // A nonzero exit with silent output still yields model_load_failed.
        if (lastError == null && (exitCode == null || exitCode == 0)) {
            return null
        }
        // With exit 1 and a final line "  error: bad tensor", the message is "The runtime could
        // not load the model (exit status 1): error: bad tensor".
        return ClassifiedLoadError(
            code = "model_load_failed",
            message = "The runtime could not load the model" +
                (exitCode?.let { " (exit status $it)" } ?: "") +
                (lastError?.let { ": $it" } ?: "."),
            hint = "See the inference runtime log for the full output.",
            evidence = lastError,
        )
    }

    /**
     * llama.cpp's summary reports how much actually reached the GPU:
     * `load_tensors: offloaded 0/41 layers to GPU` (0 means CPU-only run).
     * Returns (offloaded, total) from the last such line, or null when absent.
     */
    fun offloadedLayers(lines: List<String>): Pair<Int, Int>? {
        // The pattern is case-sensitive on "GPU". For "offloaded 0/41 layers to GPU" the result is
        // (0, 41).
        val re = Regex("""offloaded\s+(\d+)\s*/\s*(\d+)\s+layers\s+to\s+GPU""")
        // Scans backwards, so when the summary is printed more than once the last one wins.
        return lines.asReversed().firstNotNullOfOrNull { line ->
            re.find(line)?.let {
                val off = it.groupValues[1].toIntOrNull()
                val total = it.groupValues[2].toIntOrNull()
                // A digit run too large for Int gives null, and the search continues to earlier
                // lines.
                if (off != null && total != null) off to total else null
            }
        }
    }

    private fun classifyFirstMatch(
        lines: List<String>,
        lowered: List<String>,
        patterns: List<String>,
    ): String? {
        // Returns the first matching line within the category, trimmed.
        val index = lines.indices.firstOrNull { i ->
            patterns.any { lowered[i].contains(it) }
        }
        return index?.let { lines[it].trim() }
    }
}
