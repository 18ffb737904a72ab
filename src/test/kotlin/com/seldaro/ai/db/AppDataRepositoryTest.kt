/*
 * Runs AppDataRepositoryImpl against a real SQLite database placed in a fresh temporary home for
 * each test through the seldaro.home property. open() builds the driver, registers it with
 * SqlDriverRegistry and wraps it in SeldaroDatabase with FtsSetup. The migration test closes the
 * driver and calls open() again on the same file. Each test covers one area: the code index,
 * conversations, call ledgers, the entity graph, directories and cross references, schema
 * migration, training jobs, and a concurrent read-modify-write.
 */
package com.seldaro.ai.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.Symbol
import com.seldaro.ai.parser.FileMetrics
import com.seldaro.ai.parser.ParsedCallEdge
import com.seldaro.ai.parser.ParsedTypeRelation
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingMetricRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AppDataRepositoryTest {
    /**
     * JUnit supplies a new directory for every test, so each test starts from an empty database.
     */
    @TempDir
    lateinit var home: File
    private lateinit var driver: SqlDriver
    private lateinit var repo: AppDataRepositoryImpl

    /** Opens index.db as the program does: factory, registry, database, repository. */
    private fun open() {
        // setUp sets seldaro.home before calling this, so the driver is created only after the
        // temporary home is in place.
        driver = DatabaseDriverFactory().createDriver()
        SqlDriverRegistry.setDriver(driver)
        repo = AppDataRepositoryImpl(SeldaroDatabase(driver), FtsSetup())
    }

    @BeforeEach
    fun setUp() {
        // The property must be set before open(), because open() creates the driver.
        System.setProperty("seldaro.home", home.absolutePath)
        open()
    }

    @AfterEach
    fun tearDown() {
        // Closing the driver before clearing the property keeps the next test from seeing this
        // home.
        driver.close()
        System.clearProperty("seldaro.home")
    }

    private fun userVersion(): Long =
        driver.executeQuery(null, "PRAGMA user_version", { c -> c.next(); QueryResult.Value(c.getLong(0)!!) }, 0).value

    /**
     * Indexes one Kotlin file with Circle, area and radius. It also stores one chunk, an import,
     * an implements relation to Shape and a call edge that the callers assertion ties from area to
     * radius. It returns the directory and file ids.
     */
    private suspend fun indexSample(): Pair<Long, Long> {
        val dirId = repo.insertDirectory("/repo", "repo")
        val fileId = repo.insertFileWithMetadata(
            directoryId = dirId, relativePath = "src/Shape.kt", fullPath = "/repo/src/Shape.kt",
            content = "class Circle : Shape { fun area() = radius() }", language = "kotlin",
            sizeBytes = 45, modifiedDate = 1L, lastIndexed = 2L, contentHash = "h1",
            symbols = listOf(
                Symbol(fileId = 0, name = "Circle", kind = "class", lineNumber = 1),
                Symbol(fileId = 0, name = "area", kind = "function", lineNumber = 1, parentSymbolId = 0),
                Symbol(fileId = 0, name = "radius", kind = "function", lineNumber = 2, parentSymbolId = 0),
            ),
            chunks = listOf(CodeChunk(fileId = 0, symbolId = 0, kind = "class", name = "Circle", startLine = 1, endLine = 1,
                content = "class Circle : Shape { fun area() = radius() }")),
            imports = listOf(FileImport(fileId = 0, importedName = "kotlin.math.PI")),
            typeRelations = listOf(ParsedTypeRelation(0, "Shape", "implements")),
            callEdges = listOf(ParsedCallEdge(1, "radius", 1)),
            metrics = FileMetrics(1, 1, 0, 0, 2, 1, 2, 1, 1.0),
        )
        return dirId to fileId
    }

    @Test
    fun `an indexed file is found by search, call graph, type relations and metrics, and deleted whole`() = runBlocking {
        val (dirId, fileId) = indexSample()

        // "are" is a prefix of area only, so symbol search returns one name.
        assertEquals(listOf("area"), repo.searchSymbols("are").map { it.name })
        // The text search is narrowed to this directory and to the kotlin language, and still
        // finds the file by its content.
        assertEquals(listOf("/repo/src/Shape.kt"), repo.searchText("radius", dirId, "kotlin").map { it.fullPath })
        assertEquals(listOf("area"), repo.getCallersForSymbolName("radius").map { it.symbolName })
        assertEquals(listOf("Circle"), repo.getChildrenOfType("Shape").map { it.childName })
        assertEquals(2, repo.getFileMetricsByPath("/repo/src/Shape.kt")?.cyclomaticComplexity)
        assertEquals(mapOf("kotlin" to 1L), repo.languageCountsForDirectory(dirId))
        // The call edge is stored with only the callee's name, so it starts unresolved. Mapping
        // its edge id to radius's symbol id lets the id-based callers lookup below find area.
        val unresolved = repo.unresolvedCallEdges(dirId, 10).single()
        val radius = repo.symbolsForFile(fileId).single { it.name == "radius" }
        repo.applyCallEdgeResolutions(mapOf(unresolved.edgeId to radius.id))
        assertEquals(listOf("area"), repo.getCallersForSymbolId(radius.id).map { it.symbolName })

        // Deleting the file must clear its rows in every dependent table and in the text index, as
        // the counts and the empty search show.
        repo.deleteFileWithMetadata(fileId)
        assertEquals(0L, repo.totalFileCount())
        assertEquals(0L, repo.totalSymbolCount())
        // Summing the four counts checks in one assertion that all of them reached zero.
        assertEquals(0L, repo.countCallEdges() + repo.countTypeRelations() + repo.countImports() + repo.countFileMetrics())
        assertTrue(repo.searchText("radius").isEmpty())
    }

    @Test
    fun `conversations keep their messages, images and private flag until deleted`() = runBlocking {
        repo.upsertConversation("c1", "First", 1, 1, 0, "biz", "ws")
        repo.setConversationPrivateMode("c1", true, 2)
        repo.insertConversationMessage("m1", "c1", 0, "t1", "USER", "hello there", null, null, 3)
        repo.insertConversationMessage("m2", "c1", 1, "t1", "ASSISTANT", "general kenobi", null, null, 4)
        repo.insertMessageImage(MessageImageRecord("i1", "m1", "c1", 0, "image/png", 3, "/tmp/x.b64", null, 5))
        // A second upsert of c1 replaces the title and the count.
        repo.upsertConversation("c1", "Renamed", 1, 6, 2, "biz", "ws")

        val conv = repo.listConversations().single()
        assertEquals("Renamed" to 2L, conv.title to conv.messageCount)
        assertTrue(conv.privateMode, "an upsert keeps the private flag")
        // The highest seq inserted for c1 is 1, from m2.
        assertEquals(1L, repo.maxSeqForConversation("c1"))
        // Full-text search over message content matches m2 only.
        assertEquals(listOf("m2"), repo.searchConversationMessages("kenobi", null, 10).map { it.id })
        assertEquals(listOf("/tmp/x.b64"), repo.messageImagePathsForConversation("c1"))

        // Deleting the conversation also removes its messages and images. With no messages left,
        // maxSeqForConversation returns -1.
        repo.deleteConversation("c1")
        assertTrue(repo.listConversations().isEmpty())
        assertTrue(repo.listConversationMessages("c1").isEmpty())
        assertTrue(repo.listMessageImagesForConversation("c1").isEmpty())
        assertEquals(-1L, repo.maxSeqForConversation("c1"))
    }

    @Test
    fun `model, tool and agent-run ledgers record and summarise`() = runBlocking {
        repo.insertModelCall(ModelCallRecord(100, "chat", "ollama", "llama3", 10, 20, isLocal = true))
        repo.insertModelCall(ModelCallRecord(200, "chat", "openai", "gpt", 1, 2, isLocal = false))
        // The expected stats are 2 calls, 1 of them local, and the column sums 10+1=11 and
        // 20+2=22.
        assertEquals(ModelCallStats(2, 1, 11, 22), repo.modelCallStatsSince(0))
        // Only the call at 200 falls after 150.
        assertEquals(listOf("gpt"), repo.modelCallsSince(150).map { it.modelId })

        repo.insertToolCall(100, "search", 30, true, 5)
        repo.insertToolCall(200, "search", 10, false, 5)
        // Both tool calls share the name "search", so grouping yields one row. That row holds 2
        // calls, 1 success, and the largest and smallest durations, 30 and 10.
        val group = repo.toolCallsByToolSince(0).single()
        assertEquals(listOf(2L, 1L, 30L, 10L), listOf(group.calls, group.successes, group.maxDurationMs, group.minDurationMs))
        // Removes the row at 100 and keeps the one at 200.
        repo.deleteToolCallsBefore(150)
        assertEquals(1L, repo.countToolCalls())

        repo.insertAgentRun(AgentRunRecord("r1", "t", "p", "m", "prov", "running", "ui", startedAt = 1))
        repo.insertAgentRun(AgentRunRecord("r2", "t", "p", "m", "prov", "running", "ui", startedAt = 2, transcriptPath = "/t2"))
        repo.updateAgentRunStatus("r1", "done", 9, 1, 2, 3, 0, null, null)
        assertEquals("done", repo.getAgentRunById("r1")?.status)
        // With two runs and an argument of 1, the call returns r1, the run started earlier.
        assertEquals(listOf("r1"), repo.listAgentRunsBeyond(1).map { it.id })
        repo.deleteAgentRunsByIds(listOf("r1", "r2"))
        assertTrue(repo.listAgentRuns(10).isEmpty())
    }

    @Test
    fun `the knowledge graph upserts entities by kind and name and links them`() = runBlocking {
        // Entities are keyed by kind and name. The second upsert returns the same id and
        // overwrites the summary.
        val a = repo.upsertEntity("decision", "Use SQLite", "first", null)
        val again = repo.upsertEntity("decision", "Use SQLite", "second", "{}")
        val b = repo.upsertEntity("person", "Ada", null, null)
        repo.addRelation(a, b, "decided_by", null)

        assertEquals(a, again)
        assertEquals("second", repo.findEntity("decision", "Use SQLite")?.summary)
        // "sqlite" finds "Use SQLite", so name search ignores case.
        assertEquals(listOf("Use SQLite"), repo.searchEntities("sqlite", 10).map { it.name })
        // relatedTo(b) returns the relation in which b is the target.
        assertEquals(listOf(a to b), repo.relatedTo(b).map { it.fromId to it.toId })
        // Once b is marked synced with a time a minute ahead, it leaves the syncable list and only
        // the unsynced entity remains.
        repo.markEntitySynced(b, "remote-b", System.currentTimeMillis() + 60_000)
        assertEquals(listOf("Use SQLite"), repo.listSyncableEntities().map { it.name })
    }

    @Test
    fun `a directory path is stored once and cross references are kept once per symbol and line`() = runBlocking {
        val first = repo.insertDirectory("/repo", "repo")
        // A second insert with the same path returns the existing id and keeps the first name.
        assertEquals(first, repo.insertDirectory("/repo", "other name"))
        assertEquals(listOf("repo"), repo.fetchAllDirectories().map { it.name })

        val (_, fileId) = indexSample()
        val circle = repo.symbolsForFile(fileId).first { it.name == "Circle" }
        repo.replaceCrossReferencesForFile(fileId, listOf(
            CrossReferenceInsert(circle.id, 3, "a"), CrossReferenceInsert(circle.id, 3, "dup"), CrossReferenceInsert(circle.id, 4, null),
        ))
        assertEquals(listOf(3 to "a", 4 to null), repo.findReferencesForSymbolName("Circle").map { it.lineNumber to it.context })
    }

    @Test
    fun `an older database file is migrated, its cross references deduplicated, and stamped with the new version`() = runBlocking {
        val (_, fileId) = indexSample()
        val circle = repo.symbolsForFile(fileId).first { it.name == "Circle" }
        // Direct inserts bypass the per-line dedup, so two identical rows exist before the reopen.
        repeat(2) { repo.insertCrossReference(circle.id, fileId, 7, "dup") }
        // Dropping a table and setting user_version to 14 make the file look like an older schema.
        // Closing the driver lets open() start from that file.
        driver.execute(null, "DROP TABLE message_images", 0)
        driver.execute(null, "PRAGMA user_version = 14", 0)
        driver.close()

        open()
        // After the reopen, the migration has rewritten the stamp to the current schema version.
        assertEquals(SeldaroDatabase.Schema.version, userVersion())
        // The reopen has collapsed the two duplicate references into one.
        assertEquals(1L, repo.countCrossReferences())
        assertTrue(repo.listMessageImagesForConversation("c").isEmpty(), "missing tables are created")
        // An unknown path yields null, which shows plain queries still work after the migration.
        assertNull(repo.fetchDirectoryByPath("/elsewhere"))
    }

    @Test
    fun `training jobs, metrics, lineage and test samples round-trip`() = runBlocking {
        val job = TrainingJobRecord(id = "j1", kind = JobKind.TRAIN, state = JobState.QUEUED, host = "local", runDir = "/runs/j1",
            outputModelIds = listOf("m1"), idempotencyKey = "k", createdAt = 10, updatedAt = 10)
        // insertTrainingJob reports with a Boolean whether the row was added.
        assertTrue(repo.insertTrainingJob(job))
        assertFalse(repo.insertTrainingJob(job), "a second insert of the id is refused")
        // The lambda receives the stored record, and its returned copy is written back.
        repo.updateTrainingJobAtomically("j1") { it.copy(state = JobState.RUNNING, stepsDone = 5, updatedAt = 20) }
        assertEquals(listOf(5L), repo.selectTrainingJobs(state = JobState.RUNNING).map { it.stepsDone })
        assertEquals(listOf("m1"), repo.selectTrainingJobByIdempotencyKey("k", 0)?.outputModelIds)

        repo.insertTrainingMetrics((1L..3L).map { TrainingMetricRow(jobId = "j1", attempt = 1, step = it, kind = "train", loss = 1.0 / it, createdAt = it) })
        // Three rows with steps 1 to 3 and loss 1/step are stored, and afterStep = 1 leaves steps
        // 2 and 3.
        assertEquals(listOf(2L, 3L), repo.selectTrainingMetrics("j1", afterStep = 1).map { it.step })

        repo.upsertLineage(LocalModelLineageRow("m1", "trained", "lora", "gguf", "local", "/m1", jobId = "j1", createdAt = 1, updatedAt = 1))
        repo.markLineageMissing("m1", 2)
        // markLineageMissing turns the lineage row's status into "missing".
        assertEquals("missing", repo.selectLineageByJob("j1").single().status)

        val sample = repo.insertTestSample(ModelTestSample(modelId = "m1", prompt = listOf(PromptMessage("user", "hi")), output = "hello"))
        // Passing the same id twice still leaves exactly one exported sample.
        repo.markTestSamplesExported(listOf(sample, sample), "ds-1")
        val stored = repo.selectTestSamples("m1").single()
        // One comparison covers the export target, the round-tripped prompt text and the id that
        // insertTestSample returned.
        assertEquals(Triple("ds-1", "hi", sample), Triple(stored.exportedTo, stored.prompt.single().content, stored.id))
    }

    @Test
    fun `a job's read-modify-write holds while metrics are written on another connection`() = runBlocking {
        repo.insertTrainingJob(TrainingJobRecord(id = "j1", kind = JobKind.TRAIN, state = JobState.RUNNING, host = "local",
            runDir = "/runs/j1", createdAt = 1, updatedAt = 1))
        // This writer inserts metrics on the IO dispatcher in a loop until it is cancelled. Every
        // atomic update below therefore races with it.
        val writer = launch(Dispatchers.IO) {
            var step = 0L
            while (isActive) repo.insertTrainingMetrics(listOf(TrainingMetricRow(jobId = "j1", attempt = 1, step = ++step, kind = "train", createdAt = step)))
        }
        try {
            // Each update reads stepsDone and writes back that value plus one. A stale read would
            // lose an increment and leave the final count under 200.
            repeat(200) { repo.updateTrainingJobAtomically("j1") { it.copy(stepsDone = it.stepsDone + 1) } }
        } finally {
            // Cancelling in finally stops the writer even if an update throws, so it never writes
            // after tearDown closes the driver.
            writer.cancelAndJoin()
        }
        assertEquals(200L, repo.selectTrainingJob("j1")?.stepsDone)
    }
}
