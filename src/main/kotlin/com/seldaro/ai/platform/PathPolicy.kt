package com.seldaro.ai.platform

import java.io.File
import java.io.IOException

/**
 * Path confinement for host paths that a job reads: a path must exist, resolve (symlinks
 * followed) under one of [roots], and not under any of [denyRules].
 */
class PathPolicy(
    val roots: List<File>,
    val denyRules: List<DenyRule> = emptyList(),
) {
    data class DenyRule(val path: String)

    fun check(path: String): PathDecision {
        val real = try {
            File(path).takeIf { it.exists() }?.canonicalFile
        } catch (_: IOException) {
            null
        } ?: return PathDecision.Refused(PATH_NOT_FOUND, "$path does not exist on this host", path)
        denyRules.firstOrNull { isUnder(real, File(it.path)) }?.let { rule ->
            return PathDecision.Refused(PATH_NOT_ALLOWED, "$path is under the denied location ${rule.path}", path)
        }
        if (roots.none { isUnder(real, it) }) {
            return PathDecision.Refused(
                PATH_NOT_ALLOWED,
                "$path is outside the allowed roots (${roots.joinToString { it.path }})",
                path,
            )
        }
        return PathDecision.Allowed(real.path)
    }

    private fun isUnder(real: File, root: File): Boolean {
        val base = runCatching { root.canonicalFile }.getOrElse { root.absoluteFile }
        return real.toPath().startsWith(base.toPath())
    }

    companion object {
        const val PATH_NOT_FOUND = "path_not_found_on_host"
        const val PATH_NOT_ALLOWED = "path_not_allowed"

        /** Names of the credential store's files, which no job may read. */
        private val CREDENTIAL_FILES = listOf("credentials.p12", "credentials.salt", "credentials.properties")

        /**
         * The policy of this host: [userRoots] (one path, or several joined with the platform's
         * path separator) and [writeRoot] are allowed; the credential files under each root are denied.
         */
        fun forHost(userRoots: String, writeRoot: String): PathPolicy {
            val roots = (userRoots.split(File.pathSeparatorChar) + writeRoot)
                .filter { it.isNotBlank() }
                .map { File(it).absoluteFile }
                .distinct()
            val deny = roots.flatMap { root -> CREDENTIAL_FILES.map { DenyRule(File(root, it).path) } }
            return PathPolicy(roots, deny)
        }
    }
}
