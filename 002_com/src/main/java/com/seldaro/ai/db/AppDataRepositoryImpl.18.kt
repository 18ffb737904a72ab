package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull

class AppDataRepositoryImpl : AppDataRepository {

    override suspend fun markEntitySynced(id: Long, remoteId: String?, syncedAt: Long) {
        // Arguments are positional and syncedAt and id are both Long, so swapping them still
        // compiles but writes the wrong values; keep this order.
        q.kgMarkEntitySynced(
            remoteId,
            syncedAt,
            id,
        )
    }

    override suspend fun deleteTeamEntity(id: Long) {
        q.kgDeleteTeamEntity(id)
    }

    override suspend fun searchEntities(query: String, limit: Int): List<KgEntity> {
        // The limit is clamped to 1..500, so 0 or a negative value still returns at most one row
        // and 10_000 returns at most 500. It is widened to Long for the query parameter.
        return q.kgSearchEntities(query, limit.coerceIn(1, 500).toLong())
            .awaitAsList()
            .map { it.toKgEntity() }
    }

    override suspend fun getKnowledgeSyncState(businessId: String): KnowledgeSyncStateRow? {
        // Returns null when no state row exists for businessId.
        return q.getKnowledgeSyncState(businessId)
            .awaitAsOneOrNull()
            ?.let { KnowledgeSyncStateRow(it.businessId, it.serverCursor, it.lastPushAt, it.lastPullAt) }
    }

    override suspend fun setKnowledgeSyncState(state: KnowledgeSyncStateRow) {
        q.setKnowledgeSyncState(
            business_id = state.businessId,
            server_cursor = state.serverCursor,
            last_push_at = state.lastPushAt,
            last_pull_at = state.lastPullAt,
        )
    }

    override suspend fun insertAgentRun(run: AgentRunRecord) {
        q.insertAgentRun(
            id = run.id,
            title = run.title,
            prompt = run.prompt,
            model = run.model,
            provider_id = run.providerId,
            status = run.status,
            source = run.source,
            started_at = run.startedAt,
            completed_at = run.completedAt,
            input_tokens = run.inputTokens,
            output_tokens = run.outputTokens,
            cost_micros = run.costMicros,
            transcript_json = run.transcriptJson,
            transcript_path = run.transcriptPath,
            edit_count = run.editCount,
            agent_id = run.agentId,
            agent_version = run.agentVersion,
        )
    }

    override suspend fun updateAgentRunStatus(
        id: String,
        status: String,
        completedAt: Long?,
        inputTokens: Long,
        outputTokens: Long,
        costMicros: Long,
        editCount: Long,
        transcriptJson: String?,
        transcriptPath: String?,
    ) {
        // Named arguments keep id bound to its own parameter even though it is passed last.
        q.updateAgentRunStatus(
            status = status,
            completed_at = completedAt,
            input_tokens = inputTokens,
            output_tokens = outputTokens,
            cost_micros = costMicros,
            edit_count = editCount,
            transcript_json = transcriptJson,
            transcript_path = transcriptPath,
            id = id,
        )
    }

    override suspend fun listAgentRuns(limit: Long): List<AgentRunRecord> {
        // The limit is clamped to 1..1000, so 0 yields at most one run and 5000 yields at most
        // 1000.
        return q.listAgentRuns(limit.coerceIn(1, 1000))
            .awaitAsList()
            .map { it.toRecord() }
    }

    override suspend fun getAgentRunById(id: String): AgentRunRecord? {
        return q.getAgentRunById(id)
            .awaitAsOneOrNull()
            ?.toRecord()
    }

}
