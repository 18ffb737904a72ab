/*
 * Holds one file row: its directory link, both paths, and nullable content and index metadata.
 */
package com.seldaro.ai.db

data class Files (
  val id: Long,
  val directoryId: Long,
  val relativePath: String,
  val fullPath: String,
  val content: String?,
  val language: String?,
  val sizeBytes: Long?,
  val modifiedDate: Long?,
  val lastIndexed: Long?,
  val contentHash: String?
)
