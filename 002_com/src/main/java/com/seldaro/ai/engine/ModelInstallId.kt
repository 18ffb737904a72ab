package com.seldaro.ai.engine

/**
 * Canonical model install ids. An id is also used as a directory name, so the
 * derivation and its validator live together here.
 *
 * Contract: deterministic; unsafe/lossy ids are HASHED, never throw —
 *  - ASCII-only alphabet [a-z0-9._-];
 *  - one separated identity string per id: `hf__<owner>__<repo>__<quant>`
 *    where quant is the file's own quantization token lowercased;
 *  - repaired-to-equality is NOT accepted: if any segment had to lose an
 *    unsupported character, a digest of the ORIGINAL (repo, path) is appended,
 *    so distinct unsafe inputs can never collide on one directory;
 *  - fallback id hashes the ORIGINAL strings.
 */
object ModelInstallId {

  const val SEPARATOR = "__"

  const val HF_PREFIX = "hf"

  /** Filesystem-safe length headroom; digest keeps cropped ids unique. */
  const val MAX_LENGTH = 96

  fun forHuggingFace(repoId: String, filePath: String = ""): String {
    // With no '/', owner is empty, so the id counts as degenerate and always gets the digest
    // suffix.
    val owner = repoId.substringBefore('/', "")
    val repo = repoId.substringAfter('/', repoId)
    val quant = quantOf(filePath)
    val rawSegments = listOf(HF_PREFIX, owner, repo, quant).filter { it.isNotBlank() }
    val safeSegments = rawSegments.map(::sanitize).filter { it.isNotBlank() }
    val degenerate = owner.isBlank() || repo.isBlank()
    // sanitize also lowercases, so mixed-case owner or repo names count as lossy and get a digest.
    val lossy = degenerate || safeSegments != rawSegments
    val joined = safeSegments.joinToString(SEPARATOR)
    val suffix = if (lossy || joined.length > MAX_LENGTH) "-" + digest("$repoId|$filePath") else ""
    // The suffix is '-' plus 8 hex, 9 characters, so joined is cropped to 87 and the digest always
    // survives.
    val candidate = joined.take(MAX_LENGTH - suffix.length) + suffix
    // Cropping can end on '-' or '.', and an empty joined leaves a leading '-'.
    val id = candidate.trim('-', '.')
    // Trimming can leave an empty or otherwise invalid id; construction must
    // never throw, so fall back to the digest of the ORIGINAL (repo, path).
    return if (isValid(id)) id else HF_PREFIX + SEPARATOR + digest("$repoId|$filePath")
  }

  /**
   * An install id is a single conservative path segment: `"."`, `".."`,
   * leading dots, separators, control chars, colons, and anything outside
   * the ASCII allowlist are all rejected.
   */
  fun isValid(
    id: String,
  ): Boolean = id.isNotEmpty() &&
    id.length <= MAX_LENGTH &&
    id != "." &&
    id != ".." &&
    !id.startsWith(".") &&
    id.none { it == '/' || it == '\\' || it == ':' || it.isISOControl() } &&
    id.all { (it.isLetterOrDigit() && it.code < 128) || it in "._-" }

  /** Throwing convenience for boundaries that must reject outright. */
  fun requireValid(
    id: String,
  ): String {
    require(isValid(id)) {
      "Unsafe model install id '$id' — ids become directory names and must be a single path " +
        "segment of 1..$MAX_LENGTH characters from [A-Za-z0-9._-], not starting with '.'."
    }
    return id
  }

  /** The file's OWN quant token (last q<digit> token in the stem), else stem. */
  private fun quantOf(
    filePath: String,
  ): String {
    // With no extension, the whole file name is the stem, e.g. "dir/m-Q4_K_M.gguf" gives
    // "m-Q4_K_M", then quant "q4_k_m".
    val base = filePath.substringAfterLast('/').substringBeforeLast('.', filePath.substringAfterLast('/'))
    if (base.isBlank()) return ""
    return (QUANT_TOKEN.findAll(base).lastOrNull()?.value ?: base).lowercase()
  }

  /**
   * \b needs a non-word character before q, so "mQ4" or "x_q4" do not match and the stem is used.
   */
  private val QUANT_TOKEN = Regex("""\bq\d+[a-z0-9_]*""", RegexOption.IGNORE_CASE)

  /** ASCII-only [a-z0-9._-]; everything else collapses to single '-'. */
  private fun sanitize(
    segment: String,
  ): String = buildString {
    for (ch in segment.lowercase()) {
      val safe = if (ch in 'a'..'z' || ch in '0'..'9' || ch == '.' || ch == '_' || ch == '-') ch else '-'
      // No leading '-' or '.', and no consecutive '-'.
      if ((safe != '-' || (isNotEmpty() && last() != '-')) &&
        (safe != '.' || isNotEmpty())
      ) {
        append(safe)
      }
    }
  }.trim('-')

  /** 64-bit FNV-1a rendered as 8 hex — platform-stable, dependency-free. */
  private fun digest(
    input: String,
  ): String {
    var hash = -3750763034362895579L
    for (byte in input.encodeToByteArray()) {
      // The mask stops negative UTF-8 bytes of non-ASCII input from sign-extending into the high
      // bits.
      hash = (hash xor (byte.toLong() and 0xffL))
      hash *= 1099511628211L
    }
    // Rendered unsigned and zero-padded to 16 hex digits; only the high 32 bits are kept.
    return hash.toULong().toString(16).padStart(16, '0').take(8)
  }
}
