package com.seldaro.ai.db

internal suspend fun applyTypeRelationResolutions(
  repository: AppDataRepositoryImpl,
  resolved: Map<Long, Long>,
) {
  // All relation updates are applied in a single transaction.
  repository.q.transaction {
    // Keys are relation ids, values symbol ids; the query takes symbolId first.
    for ((relationId, symbolId) in resolved) {
      repository.q.resolveTypeRelationParent(symbolId, relationId)
    }
  }
}
