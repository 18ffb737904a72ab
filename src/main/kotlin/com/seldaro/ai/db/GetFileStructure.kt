/*
 * Row describing one named symbol: its kind, optional line span and signature.
 */
package com.seldaro.ai.db

data class GetFileStructure (
  val name : kotlin.String,
  val kind : kotlin.String,
  val lineNumber : kotlin.Long?,
  val endLine : kotlin.Long?,
  val signature : kotlin.String?
)
