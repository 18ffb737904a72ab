package com.seldaro.ai.engine

/**
 * Deterministic, filesystem-safe ids for installed models.
 *
 * An installed model's id becomes a directory name, so it must be a single path segment
 * and stable: re-deriving an id from the same inputs always yields the same id.
 */
internal object ModelInstallId {

    /** Catalog models: [forHuggingFace]. */
    const val HF_PREFIX = "hf"

    /** Imported-on-device models: [forLocalFile] / [forProvisional]. */
    const val LOCAL_PREFIX = "local"

    /** Generate jobs retained as reusable models: [forRun]. */
    const val RUN_PREFIX = "run"

    /** Converted weight-cache bases: [forConvertedBase]. */
    const val BASE_PREFIX = "base"

    /** Segment separator; `-` is reserved for in-segment slugs. */
    const val SEPARATOR = "__"

    /** The longest id this object mints. [isValid] accepts up to this. */
    const val MAX_LENGTH = 96

    /** Longest derived file-name stem before the digest suffix. */
    const val LOCAL_NAME_MAX = 56

    /** Hex chars of a SHA-256 used to disambiguate two files sharing a name. */
    const val SHA_PREFIX_LENGTH = 8

    /**
     * Marks an id as provisional: minted from a digest of the file's path, size and mtime
     * rather than its content. [isProvisional] recognises the `-p<8 hex>` tail.
     */
    private const val PROVISIONAL_MARKER = "p"

    /**
     * Mint an id from a Hugging Face repo and resolved artifact path.
     *
     * Shape: `hf__<owner>__<repo>__<quant>`, each segment slugged and blank segments
     * dropped. When slugging alters or drops a segment, owner or repo is blank, or the
     * joined id is too long, a stable digest suffix of the raw inputs keeps distinct
     * inputs from colliding.
     */
    fun forHuggingFace(repoId: String, filePath: String = ""): String {
        // With no '/', owner is blank, and that alone forces the digest suffix.
        val owner = repoId.substringBefore('/', "")
        // With no '/', the whole repoId becomes the repo segment, e.g. "foo" gives owner "" and
        // repo "foo".
        val repo = repoId.substringAfter('/', repoId)
        val quant = quantOf(filePath)
        val rawSegments = listOf(HF_PREFIX, owner, repo, quant).filter { it.isNotBlank() }
        // Sanitize may empty a segment, which is then dropped; the list sizes then differ, so the
        // comparison below still flags it.
        val safeSegments = rawSegments.map { it.sanitize() }.filter { it.isNotBlank() }
        // Slugging alters a segment when it maps characters into the `-` fallback or
        // degenerates it wholesale. Once owner or repo is lost, raw and slug segments stop
        // being pairwise comparable, so a degenerate id must carry a digest too.
        val degenerate = owner.isBlank() || repo.isBlank()
        // Sanitize lowercases, so an uppercase owner such as "TheBloke" alone makes the id lossy
        // and adds a digest.
        val lossy = degenerate || safeSegments != rawSegments
        val joined = safeSegments.joinToString(SEPARATOR)
        // The suffix is "-" plus 8 hex, 9 characters, so the slug is cut to 87 to stay within
        // MAX_LENGTH.
        val suffix = if (lossy || joined.length > MAX_LENGTH) "-${digest("$repoId|$filePath")}" else ""
        val minted = joined.take(MAX_LENGTH - suffix.length) + suffix
        val id = minted.trim('-', '.')
        // `[.-]+` slugs to nothing; never let that leak out as a path segment.
        return if (isValid(id)) id else "$HF_PREFIX${SEPARATOR}${digest("$repoId|$filePath")}"
    }

    /**
     * Structural validator: one safe path segment.
     *
     * ASCII `[A-Za-z0-9._-]`, 1..[MAX_LENGTH] characters, not `.`/`..`, not leading-dot, no
     * separators or control characters. `Char.isLetterOrDigit()` is Unicode-wide, hence
     * the explicit ASCII bound.
     */
    fun isValid(id: String): Boolean {
        if (id.isEmpty() || id.length > MAX_LENGTH || id == "." || id == "..") return false
        if (id.startsWith(".")) return false
        if (id.any { it == '/' || it == '\\' || it == ':' || it.isISOControl() }) return false
        // The code < 0x80 bound rejects non-ASCII letters such as 'é', which isLetterOrDigit
        // accepts.
        return id.all { (it.isLetterOrDigit() && it.code < 0x80) || it in "._-" }
    }

    /** [isValid] or throw; for call sites treating a bad id as a programmer error. */
    fun requireValid(id: String): String {
        require(isValid(id)) {
            "Unsafe model install id '$id' — ids become directory names and must be a single path " +
                "segment of 1..$MAX_LENGTH characters from [A-Za-z0-9._-], not starting with '.'."
        }
        return id
    }

    /**
     * Mint a [LOCAL_PREFIX] install id from a file name plus the 64-hex SHA-256 of its
     * content: `local__<stem>-<first 8 hex of the SHA-256>`.
     *
     * The stem is bounded by [localStem], so a long file name never pushes the id past
     * [MAX_LENGTH].
     */
    fun forLocalFile(name: String, sha256: String): String {
        require(sha256.isHex(64)) { "forLocalFile needs a 64-hex SHA-256, got '$sha256'" }
        // At most 7 + 56 + 1 + 8 = 72 characters, well under MAX_LENGTH.
        val id = "$LOCAL_PREFIX$SEPARATOR${localStem(name)}-${sha256.lowercase().take(SHA_PREFIX_LENGTH)}"
        return requireValid(id)
    }

    /**
     * Mint a provisional [LOCAL_PREFIX] id: `local__<stem>-p<fnv8>`, where [fnv8] is an
     * 8-hex [provisionalDigest]. Malformed input throws instead of minting an id.
     */
    fun forProvisional(name: String, fnv8: String): String {
        require(fnv8.isHex(SHA_PREFIX_LENGTH)) {
            "forProvisional needs $SHA_PREFIX_LENGTH hex characters, got '$fnv8'"
        }
        // At most 7 + 56 + 2 + 8 = 73 characters.
        val id = "$LOCAL_PREFIX$SEPARATOR${localStem(name)}-$PROVISIONAL_MARKER${fnv8.lowercase()}"
        return requireValid(id)
    }

    /**
     * FNV-1a/64 over `path|size|mtimeMs`, as the first 8 hex characters. Deterministic, so
     * the same unchanged file always maps to the same provisional id.
     *
     * The long literal below is the FNV-1a/64 offset basis `0xcbf29ce484222325` written as a
     * signed value.
     */
    fun provisionalDigest(realPath: String, sizeBytes: Long, mtimeMs: Long): String {
        var hash = -0x340d631b7bdddcdbL
        for (byte in "$realPath|$sizeBytes|$mtimeMs".encodeToByteArray()) {
            // Masking with 0xff undoes Kotlin's signed Byte; the multiply wraps mod 2^64 as FNV
            // expects.
            hash = (hash xor (byte.toLong() and 0xffL)) * 0x100000001b3L
        }
        // toULong prints unsigned hex; padding to 16 keeps leading zeros, so the 8 kept chars are
        // always the high 32 bits.
        return hash.toULong().toString(16).padStart(16, '0').take(SHA_PREFIX_LENGTH)
    }

    /** True for provisional ids minted by [forProvisional] (see [PROVISIONAL_MARKER]). */
    fun isProvisional(id: String): Boolean =
        id.startsWith("$LOCAL_PREFIX$SEPARATOR") && PROVISIONAL_TAIL.containsMatchIn(id)

    /** Matches the tail that [forProvisional] appends. */
    private val PROVISIONAL_TAIL = Regex("-$PROVISIONAL_MARKER[0-9a-f]{$SHA_PREFIX_LENGTH}$")

    /**
     * Mint a [RUN_PREFIX] id for a generate job retained as a reusable model:
     * `run__<job>__<variant>`. When slugging changes the job id, a digest of the raw job id
     * is appended to the job segment.
     */
    fun forRun(jobId: String, variant: String): String {
        val safe = jobId.sanitize()
        require(safe.isNotBlank()) { "forRun needs a job id, got '$jobId'" }
        // The digest separates raw ids that slug alike, e.g. "My Job" and "my-job".
        val jobSegment = if (safe == jobId) safe else "$safe-${digest(jobId)}"
        return withVariant("$RUN_PREFIX$SEPARATOR$jobSegment", variant)
    }

    /**
     * Appends a [variant] segment to a valid id and validates the whole id again. The
     * variant must already be a plain [a-z0-9._-] token.
     */
    fun withVariant(prefixId: String, variant: String): String {
        requireValid(prefixId)
        val safeVariant = variant.sanitize()
        // Only case may differ from the slug, so "Q8_0" is accepted and stored as "q8_0".
        require(safeVariant.isNotBlank() && safeVariant == variant.lowercase()) {
            "Variant '$variant' is not a plain [a-z0-9._-] token"
        }
        return requireValid("$prefixId$SEPARATOR$safeVariant")
    }

    /**
     * Mint a [BASE_PREFIX] id for a converted weight-cache base:
     * `base__<first 8 hex of the SHA-256>__<variant>`.
     */
    fun forConvertedBase(sha256: String, variant: String = "q8_0"): String {
        require(sha256.isHex(64)) { "forConvertedBase needs a 64-hex SHA-256, got '$sha256'" }
        return withVariant("$BASE_PREFIX$SEPARATOR${sha256.lowercase().take(SHA_PREFIX_LENGTH)}", variant)
    }

    /**
     * Bounded, human-readable stem from [name]'s last path segment.
     *
     * Only the file name is kept, with `.gguf` and a `-NNNNN-of-NNNNN` split suffix removed,
     * so a path like `../../etc/victim.gguf` still produces a single-segment stem. Falls
     * back to `model` when nothing usable remains.
     */
    private fun localStem(name: String): String {
        // Trailing separators are trimmed first, so "dir/model.gguf/" still yields "model.gguf".
        val base = name.trimEnd('/', '\\').substringAfterLast('/').substringAfterLast('\\')
        // The extension goes before the end-anchored split suffix, so "x-00001-of-00003.gguf"
        // becomes "x".
        val stem = SPLIT_SUFFIX.replace(if (base.endsWith(".gguf", ignoreCase = true)) base.dropLast(5) else base, "")
            .sanitize().replace(Regex("_{2,}"), "_").take(LOCAL_NAME_MAX)
            .trim('-', '.', '_')
        return stem.ifBlank { "model" }
    }

    /**
     * Either hex case passes; callers lowercase afterwards.
     */
    private fun String.isHex(length: Int) = this.length == length && all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

    /**
     * The last quant marker in the file's basename, or the basename itself when there
     * isn't one, lowercased.
     */
    private fun quantOf(filePath: String): String {
        // Drops the last extension; with no '.', the whole basename stays, e.g.
        // "model.Q4_K_M.gguf" gives "model.Q4_K_M".
        val basename = filePath.substringAfterLast('/').substringBeforeLast('.', filePath.substringAfterLast('/'))
        if (basename.isBlank()) return ""
        // The last quant token wins, lowercased, e.g. "q4_k_m"; the whole basename is used when
        // none is found.
        val quant = QUANT_TOKEN.findAll(basename).lastOrNull()?.value ?: basename
        return quant.lowercase()
    }

    /**
     * Slug one source segment: lowercase, anything outside `[a-z0-9._-]` becomes `-`,
     * runs of `-` collapse, leading `.` is dropped, and `-` is trimmed from both ends.
     * The result may be empty; it is not a validator.
     */
    private fun String.sanitize(): String {
        val out = StringBuilder()
        for (ch in this.lowercase()) {
            val safe = if (ch in 'a'..'z' || ch in '0'..'9' || ch == '.' || ch == '_' || ch == '-') ch else '-'
            if (safe == '-' && (out.isEmpty() || out.last() == '-')) continue
            // A leading '.' is skipped so a slug never starts hidden or reads as "." or "..".
            if (safe == '.' && out.isEmpty()) continue
            out.append(safe)
        }
        // Only '-' is trimmed; a trailing '.' can remain.
        return out.toString().trim('-')
    }

    /** FNV-1a, 64-bit, hex, first 8 chars. */
    private fun digest(input: String): String {
        var hash = -0x340d631b7bdddcdbL
        for (byte in input.encodeToByteArray()) {
            hash = (hash xor (byte.toLong() and 0xffL)) * 0x100000001b3L
        }
        return hash.toULong().toString(16).padStart(16, '0').take(8)
    }

    private val QUANT_TOKEN = Regex("""\bq\d+[a-z0-9_]*""", RegexOption.IGNORE_CASE)
    private val SPLIT_SUFFIX = Regex("-\\d{5}-of-\\d{5}$")
}
