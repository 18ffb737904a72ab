package com.seldaro.ai.model

/**
 * Impact analysis result — "if I change this symbol, what breaks?"
 */
data class ImpactAnalysisResult(
    val symbolName: String,
    val directReferences: Int,
    val directCallers: Int,
    val fileReferences: Int,
    val riskLevel: String,
    val topReferences: List<CrossReferenceResult>,
    val topCallers: List<CallGraphEntry>
)
