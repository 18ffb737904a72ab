package com.seldaro.ai.training.runtime

import java.security.MessageDigest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The trainer source index. */
@Serializable
data class BundleManifest(
    val v: Int = 1,
    @SerialName("trainer_version") val trainerVersion: String,
    val protocol: Int,
    @SerialName("spec_revision") val specRevision: Int,
    /** Hash of the file listing, as built by [computeTreeSha256]. */
    @SerialName("tree_sha256") val treeSha256: String,
    val files: List<BundleFile>,
) {
    /** sha256 over the "<sha> <bytes> <path>\n" listing, sorted by path. */
    companion object {
        fun computeTreeSha256(files: List<BundleFile>): String {
            val md = MessageDigest.getInstance("SHA-256")
            // Sorting by path keeps the hash independent of listing order.
            for (f in files.sortedBy { it.path }) {
                // toByteArray encodes UTF-8, so non-ASCII paths hash by their UTF-8 bytes.
                md.update("${f.sha256} ${f.bytes} ${f.path}\n".toByteArray())
            }
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Null when absent; on duplicate paths the first listed wins.
     */
    fun file(path: String): BundleFile? = files.firstOrNull { it.path == path }
}
