package com.seldaro.ai.db

internal suspend fun applyCallEdgeResolutions(
  repository: AppDataRepositoryImpl,
  resolved: Map<Long, Long>,
) {
  // All edge updates are applied in a single transaction.
  repository.q.transaction {
    // Keys are edge ids, values symbol ids; the query takes symbolId first.
    for ((edgeId, symbolId) in resolved) {
      repository.q.resolveCallEdgeCallee(symbolId, edgeId)
    }
  }
}
