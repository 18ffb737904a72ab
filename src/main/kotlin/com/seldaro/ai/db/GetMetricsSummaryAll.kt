/*
 * Single row of aggregate metrics across files.
 */
package com.seldaro.ai.db

/**
 * Only fileCount is non-null; every other aggregate may be null, so readers must handle missing
 * values.
 */
data class GetMetricsSummaryAll (
  val fileCount : kotlin.Long,
  val totalLines : kotlin.Long?,
  val totalCodeLines : kotlin.Long?,
  val totalCommentLines : kotlin.Long?,
  val totalBlankLines : kotlin.Long?,
  val avgComplexity : kotlin.Double?,
  val maxComplexity : kotlin.Long?,
  val totalFunctions : kotlin.Long?,
  val totalClasses : kotlin.Long?
)
