package com.seldaro.ai.indexer

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ProcessRunner

private const val TAG = "GitAnalyzer"

/**
 * Characters that must never appear in a `git` argument: shell
 * metacharacters, line breaks and the NUL character.
 */
private val GIT_ARG_FORBIDDEN_CHARS = setOf(';', '|', '&', '$', '(', ')', '`', '>', '<', '!', '\n', '\r', '\u0000')

/** Field and record separators for `git log --format`; neither occurs in ordinary commit text. */
private const val FS = "\u001f"
private const val RS = "\u001e"

/**
 * Reads history, blame, contributors and hotspots of a repository by running the `git` program
 * through [processRunner]. Timestamps are epoch milliseconds. Every query answers empty (or null)
 * when git fails or an argument holds a character from [GIT_ARG_FORBIDDEN_CHARS].
 */
class GitAnalyzer(private val processRunner: ProcessRunner) {

    suspend fun isGitRepo(dir: String): Boolean =
        git(dir, "rev-parse", "--is-inside-work-tree")?.trim() == "true"

    suspend fun currentBranch(dir: String): String? =
        git(dir, "rev-parse", "--abbrev-ref", "HEAD")?.trim()?.ifEmpty { null }

    suspend fun repoHistory(dir: String, limit: Int = 50, sinceIso8601: String? = null): List<GitCommit> =
        log(dir, limit, sinceIso8601, null)

    suspend fun fileHistory(file: String, dir: String, limit: Int = 50): List<GitCommit> =
        log(dir, limit, null, file)

    suspend fun contributors(dir: String, sinceIso8601: String? = null): List<GitContributor> {
        val args = mutableListOf("shortlog", "-sne", "HEAD")
        if (sinceIso8601 != null) args += "--since=$sinceIso8601"
        val out = git(dir, *args.toTypedArray()) ?: return emptyList()
        // Lines look like "    12\tJane Doe <jane@example.com>".
        return out.lines().mapNotNull { line ->
            val m = Regex("""^\s*(\d+)\t(.*?)\s*<([^>]*)>\s*$""").find(line) ?: return@mapNotNull null
            GitContributor(m.groupValues[2], m.groupValues[3], m.groupValues[1].toInt())
        }
    }

    suspend fun hotspots(dir: String, topN: Int = 20, sinceIso8601: String? = null): List<FileHotspot> {
        val args = mutableListOf("log", "--name-only", "--format=")
        if (sinceIso8601 != null) args += "--since=$sinceIso8601"
        val out = git(dir, *args.toTypedArray()) ?: return emptyList()
        return out.lines().filter { it.isNotBlank() }
            .groupingBy { it.trim() }.eachCount()
            .entries.sortedByDescending { it.value }
            .take(topN)
            .map { FileHotspot(it.key, it.value) }
    }

    suspend fun blame(file: String, dir: String): List<BlameLine> {
        val out = git(dir, "blame", "--line-porcelain", "--", file) ?: return emptyList()
        val result = ArrayList<BlameLine>()
        var hash = ""
        var lineNumber = 0
        var author = ""
        var time = 0L
        for (line in out.lines()) {
            when {
                line.startsWith("\t") ->
                    result += BlameLine(lineNumber, hash, author, time * 1000, line.substring(1))
                line.startsWith("author ") -> author = line.removePrefix("author ")
                line.startsWith("author-time ") -> time = line.removePrefix("author-time ").trim().toLongOrNull() ?: 0L
                else -> {
                    // Header line: "<sha> <original line> <final line> [<group size>]".
                    val parts = line.split(' ')
                    if (parts.size >= 3 && parts[0].length == 40 && parts[0].all { it.isLetterOrDigit() }) {
                        hash = parts[0]
                        lineNumber = parts[2].toIntOrNull() ?: 0
                    }
                }
            }
        }
        return result
    }

    /** One commit with its subject, body, touched files and patch; null when git knows no such commit. */
    suspend fun commitDetail(sha: String, dir: String): GitCommitDetail? {
        if (sha.startsWith("-")) return null
        val header = git(dir, "show", "-s", "--format=%H$FS%an$FS%ae$FS%at$FS%s$FS%b", sha) ?: return null
        val f = header.trimEnd('\n').split(FS)
        if (f.size < 6) return null
        val files = git(dir, "show", "--name-only", "--format=", sha)?.lines()?.filter { it.isNotBlank() }.orEmpty()
        val diff = git(dir, "show", "--format=", "--patch", sha).orEmpty()
        return GitCommitDetail(
            hash = f[0], subject = f[4], body = f[5].trim(), authorName = f[1], authorEmail = f[2],
            timestamp = (f[3].trim().toLongOrNull() ?: 0L) * 1000, files = files, diff = diff,
        )
    }

    private suspend fun log(dir: String, limit: Int, since: String?, file: String?): List<GitCommit> {
        val args = mutableListOf("log", "-n", limit.toString(), "--format=%H$FS%an$FS%ae$FS%at$FS%s$RS")
        if (since != null) args += "--since=$since"
        if (file != null) { args += "--"; args += file }
        val out = git(dir, *args.toTypedArray()) ?: return emptyList()
        return out.split(RS).mapNotNull { record ->
            val f = record.trim('\n').split(FS)
            if (f.size < 5) return@mapNotNull null
            GitCommit(f[0], f[1], f[2], (f[3].toLongOrNull() ?: 0L) * 1000, f[4])
        }
    }

    /** Runs `git -C [dir] args`; stdout on exit code 0, else null. */
    private suspend fun git(dir: String, vararg args: String): String? {
        val argv = listOf("git", "-C", dir) + args
        if (argv.any { arg -> arg.any { it in GIT_ARG_FORBIDDEN_CHARS } }) {
            Logger.w(TAG, "refused a git argument holding a forbidden character")
            return null
        }
        val result = runCatching { processRunner.execute(argv) }.getOrElse {
            Logger.w(TAG, "git ${args.firstOrNull()} failed: ${it.message}")
            return null
        }
        if (result.exitCode != 0) return null
        return result.stdout
    }
}
