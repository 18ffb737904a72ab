/*
 * Sealed indexer exception type, with one case whose message names the missing directory path.
 */
package com.seldaro.ai.indexer

sealed class IndexerError : Exception() {
    data class DirectoryNotFound(val path: String) : IndexerError() {
        override val message: String get() = "Directory not found: $path"
    }
}
