/*
 * Runs knowledge sync rounds against a fake HTTP host that answers GET with a pulled page and any
 * other method with a push reply. Pulled entries of kind concept are stored locally with team
 * origin and author, and symbol entries are skipped. Only local rationale entries are pushed, with
 * secret-like text redacted. The remote id from the push reply is attached to the existing local
 * row. A second sync on the same service must pull from the saved cursor. `seldaro.home` and the
 * global SQL driver are set for the test and undone in `finally`.
 */
package com.seldaro.ai.knowledge

import com.russhwolf.settings.PropertiesSettings
import com.seldaro.ai.MapCredentials
import com.seldaro.ai.TestHost
import com.seldaro.ai.db.AppDataRepositoryImpl
import com.seldaro.ai.db.DatabaseDriverFactory
import com.seldaro.ai.db.FtsSetup
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.db.SqlDriverRegistry
import java.io.File
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class KnowledgeSyncServiceTest {
    @TempDir
    lateinit var home: File

    @Test
    fun `sync pulls curated team entries, skips other kinds and pushes local changes redacted`() = runBlocking {
        System.setProperty("seldaro.home", home.absolutePath)
        val driver = DatabaseDriverFactory().createDriver()
        try {
            SqlDriverRegistry.setDriver(driver)
            val repo = AppDataRepositoryImpl(SeldaroDatabase(driver), FtsSetup())
            // The summary holds an API-key-shaped string so the pushed body can be checked for
            // redaction.
            val localId = repo.upsertEntity("rationale", "why-cache", "key sk-abcdefghijklmnopqrstuvwx", null)
            // A symbol entry, which the push must leave out.
            repo.upsertEntity("symbol", "Foo", "not shared", null)
            // The pull holds `r1`, a concept with author `u9`, and `r2`, a symbol that must not be
            // stored; `nextCursor` is `c2`.
            val pulled = """{"payload":{"nextCursor":"c2","entities":[
                {"id":"r1","kind":"concept","name":"retry","summary":"team","authorUserId":"u9","createdAt":"2026-01-01T00:00:00Z","updatedAt":"2026-01-02T00:00:00Z"},
                {"id":"r2","kind":"symbol","name":"Bar","updatedAt":"2026-01-02T00:00:00Z"}]}}"""
            // Every GET gets the pull payload; the POST reply assigns remote id `r7` to the pushed
            // rationale.
            TestHost { method, _, _ ->
                200 to if (method == "GET") pulled else """{"payload":[{"id":"r7","kind":"rationale","name":"why-cache"}]}"""
            }.use { host ->
                val sync = KnowledgeSyncService(
                    repo, MapCredentials("access_token" to "t"), host.client(), PropertiesSettings(Properties()), { "b1" },
                )
                // Settings are an in-memory properties store, and the same service instance runs
                // both syncs.
                assertTrue(sync.syncNow())

                assertEquals("team", repo.findEntity("concept", "retry")?.origin)
                assertEquals("u9", KnowledgeMerge.authorFromPayload(repo.findEntity("concept", "retry")?.payload))
                assertNull(repo.findEntity("symbol", "Bar"))
                // `single` also asserts that exactly one POST was sent.
                val push = host.requests.single { it.startsWith("POST") }
                assertTrue("why-cache" in push && "[REDACTED_API_KEY]" in push)
                // Neither the raw key prefix nor the symbol's quoted name may appear in the push.
                assertFalse("sk-abcdefghij" in push || "\"Foo\"" in push)
                assertEquals("r7", repo.findEntity("rationale", "why-cache")?.remoteId)
                // The remote id lands on the original row, whose local id is unchanged, rather
                // than on a new one.
                assertEquals(localId, repo.findEntity("rationale", "why-cache")?.id)

                sync.syncNow()
                // The second round's last request is a GET carrying `since=c2` from the first
                // pull.
                assertTrue(host.requests.last().startsWith("GET") && "since=c2" in host.requests.last())
            }
        } finally {
            // The driver is closed before the home property is cleared, whether or not the
            // assertions passed.
            driver.close()
            System.clearProperty("seldaro.home")
        }
    }
}
