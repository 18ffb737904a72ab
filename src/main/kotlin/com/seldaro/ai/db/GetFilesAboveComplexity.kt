/*
 * Row pairing one file's line counts and complexity figures with its relative and full paths.
 */
package com.seldaro.ai.db

/**
 * Every metric here is non-null; only language may be absent.
 */
data class GetFilesAboveComplexity (
  val id : kotlin.Long,
  val fileId : kotlin.Long,
  val totalLines : kotlin.Long,
  val codeLines : kotlin.Long,
  val commentLines : kotlin.Long,
  val blankLines : kotlin.Long,
  val cyclomaticComplexity : kotlin.Long,
  val maxFunctionComplexity : kotlin.Long,
  val functionCount : kotlin.Long,
  val classCount : kotlin.Long,
  val avgFunctionLength : kotlin.Double,
  val relativePath : kotlin.String,
  val fullPath : kotlin.String,
  val language : kotlin.String?
)
