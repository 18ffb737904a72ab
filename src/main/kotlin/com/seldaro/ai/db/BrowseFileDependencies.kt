/*
 * Immutable row linking a source file to a target file, with both paths.
 */
package com.seldaro.ai.db

data class BrowseFileDependencies (
  val id: Long,
  val sourceFileId: Long,
  val targetFileId: Long,
  val sourcePath: String,
  val targetPath: String
)
