package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOneOrNull

// This file shows part of the class AppDataRepositoryImpl: the knowledge-graph
// entity and relation queries, and the team-entity update and insert operations.
// Members used here but declared in other parts of the class:
//   val q: SeldaroAIQueries
//   private suspend fun TransactionCallbacks.lastInsertRowId(): Long
//   private fun nowMillis(): Long
class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {

    // -----------------------------------------------------------------------
    // Entities
    // -----------------------------------------------------------------------

    override suspend fun listEntities(kind: String?, limit: Int): List<KgEntity> =
        (if (kind != null) q.kgListEntitiesByKind(kind, limit.coerceIn(1, 1000).toLong()).awaitAsList()
         else q.kgListAllEntities(limit.coerceIn(1, 1000).toLong()).awaitAsList())
            .map { it.toDomain() }

    /**
     * Returns null when no row matches.
     */
    override suspend fun findEntity(kind: String, name: String): KgEntity? =
        q.kgFindEntityByKindAndName(kind, name).awaitAsOneOrNull()?.toDomain()

    // Team-surface write-back surface
    override suspend fun listSyncableEntities(): List<KgEntity> =
        q.listSyncableKgEntities().awaitAsList().map { it.toDomain() }

    override suspend fun updateTeamEntity(
        id: Long,
        summary: String?,
        payload: String?,
        updatedAt: Long,
        origin: String,
        remoteId: String?,
        syncedAt: Long,
    ) {
        // The id goes last because the query binds it after the SET values; an unknown id updates
        // no rows and raises nothing.
        q.kgUpdateTeamEntity(summary, payload, updatedAt, origin, remoteId, syncedAt, id)
    }

    override suspend fun insertTeamEntity(
        kind: String,
        name: String,
        summary: String?,
        payload: String?,
        createdAt: Long,
        updatedAt: Long,
        remoteId: String?,
        syncedAt: Long,
    ): Long = database.transactionWithResult {
        // Origin is always "team" here, so callers cannot insert a team entity under another
        // origin.
        q.kgInsertTeamEntity(
            kind, name, summary, payload, createdAt, updatedAt, "team", remoteId, syncedAt,
        )
        // Read inside the same transaction as the insert so the row id belongs to this insert and
        // not to a write that could run between the two steps.
        lastInsertRowId()
    }

    // -----------------------------------------------------------------------
    // Edges
    // -----------------------------------------------------------------------

    override suspend fun addRelation(fromId: Long, toId: Long, relation: String, payload: String?) {
        // The creation time comes from the local clock, not from the caller.
        q.kgInsertRelation(fromId, toId, relation, payload, nowMillis())
    }

    /**
     * The id is bound twice so that edges where the entity is either the source or the target are
     * both returned.
     */
    override suspend fun relatedTo(entityId: Long): List<KgRelation> =
        q.kgRelationsForEntity(entityId, entityId).awaitAsList().map {
            KgRelation(it.id, it.fromId, it.toId, it.relation, it.payload, it.createdAt)
        }

    // -----------------------------------------------------------------------
    // Mappers
    // -----------------------------------------------------------------------

    private fun Kg_entities.toDomain() = KgEntity(
        id          = id,
        kind        = kind,
        name        = name,
        summary     = summary,
        payloadJson = payload,
        createdAt   = createdAt,
        updatedAt   = updatedAt,
        origin      = origin,
        remoteId    = remoteId,
        syncedAt    = syncedAt,
    )

}
