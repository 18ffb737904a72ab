/*
 * Exercises DesktopLocalModelRegistry against a fresh models folder in a temporary directory,
 * driving it through import, refresh, checkLoadable, rehash and remove. Each import returns a flow
 * of ImportProgress, and the tests read only its last element, which must be Done or Failed.
 * Single files are built with tinyGguf, so the registry has a known architecture and context
 * length to read from the header. A directory is imported by reference only, and only when it
 * holds a config.json. Refused imports must leave refresh() empty.
 */
package com.seldaro.ai.engine

import com.seldaro.ai.engine.registry.DesktopLocalModelRegistry
import com.seldaro.ai.engine.registry.ImportMode
import com.seldaro.ai.engine.registry.ImportProgress
import com.seldaro.ai.engine.registry.ImportRequest
import com.seldaro.ai.engine.registry.ModelLocation
import com.seldaro.ai.engine.registry.RegistryCodes
import com.seldaro.ai.engine.registry.RemoveResult
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class DesktopLocalModelRegistryTest {
    @TempDir lateinit var dir: File

    /**
     * Lazy because the JUnit temporary directory is injected after construction, so reading dir in
     * a plain initializer would hit an uninitialised lateinit.
     */
    private val registry by lazy { DesktopLocalModelRegistry(File(dir, "models")) }
    /**
     * Each call overwrites the same tiny.gguf, so a test gets one source file unless it renames
     * it.
     */
    private fun model(bytes: ByteArray = tinyGguf()) = File(dir, "tiny.gguf").apply { writeBytes(bytes) }

    @Test
    fun importCopyListsTheModelWithItsHeaderAndRemoveDeletesIt() = runBlocking {
        // A COPY import places the file under the registry's own folder, which is why the record
        // below is MANAGED and its path is a real file.
        val done = assertIs<ImportProgress.Done>(registry.import(ImportRequest(model().path, ImportMode.COPY)).last())
        val listed = registry.refresh().single()
        assertEquals(done.record.id, listed.id)
        assertEquals(ModelLocation.MANAGED, listed.location)
        // The expected architecture and context length are the defaults that tinyGguf writes into
        // the header.
        assertEquals("llama", listed.arch)
        assertEquals(2048L, listed.ctxLen)
        assertTrue(File(listed.path).isFile)

        assertIs<RemoveResult.Removed>(registry.remove(listed.id))
        assertTrue(registry.refresh().isEmpty())
        // Removing a managed model deletes its folder, which is named by the record id.
        assertTrue(!File(dir, "models/${listed.id}").exists())
    }

    @Test
    fun importReferenceKeepsTheFileAndMarksItChangedWhenItIsEdited() = runBlocking {
        val file = model()
        val done = assertIs<ImportProgress.Done>(registry.import(ImportRequest(file.path, ImportMode.REFERENCE)).last())
        assertEquals(ModelLocation.REFERENCE, done.record.location)
        // Appending three bytes changes the size and content of the referenced file after
        // registration, and checkLoadable must report that as file_changed.
        file.appendBytes(byteArrayOf(1, 2, 3))
        assertEquals("file_changed", registry.checkLoadable(done.record.id).code)
        val removed = assertIs<RemoveResult.Removed>(registry.remove(done.record.id))
        // Removing a REFERENCE record reports userFilesKept and leaves the user's file in place.
        assertTrue(removed.userFilesKept && file.isFile)
    }

    @Test
    fun aDirectoryIsImportedOnlyByReferenceAndOnlyWhenItHoldsAConfig() = runBlocking {
        val hf = File(dir, "hf").apply { mkdirs() }
        // An empty directory is refused for COPY before any contents are checked.
        val copied = assertIs<ImportProgress.Failed>(registry.import(ImportRequest(hf.path, ImportMode.COPY)).last())
        assertEquals(RegistryCodes.FORMAT_UNSUPPORTED, copied.code)
        val noConfig = assertIs<ImportProgress.Failed>(registry.import(ImportRequest(hf.path, ImportMode.REFERENCE)).last())
        // By REFERENCE the same directory gets further, but fails as base_incomplete because it
        // has no config.json.
        assertEquals("base_incomplete", noConfig.code)
        assertTrue(registry.refresh().isEmpty())
    }

    @Test
    fun aReferencedCheckpointDirectoryRehashesToItsRegisteredHash() = runBlocking {
        val hf = File(dir, "hf").apply { mkdirs() }
        // This minimal config is enough for the registry to accept the directory as a checkpoint.
        File(hf, "config.json").writeText("""{"model_type":"qwen2","hidden_size":32,"num_hidden_layers":1}""")
        // Safetensors layout: an 8-byte little-endian header length, the JSON header, then the
        // data. The 16 zero bytes are one 2×2 F32 tensor, matching data_offsets [0,16].
        val header = """{"model.layers.0.mlp.up_proj.weight":{"dtype":"F32","shape":[2,2],"data_offsets":[0,16]}}""".toByteArray()
        File(hf, "model.safetensors").writeBytes(
            java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(header.size.toLong()).array() + header + ByteArray(16),
        )
        val done = assertIs<ImportProgress.Done>(registry.import(ImportRequest(hf.path, ImportMode.REFERENCE)).last())
        val rehashed = assertIs<ImportProgress.Done>(registry.rehash(done.record.id).last())
        // Rehashing must reproduce the same digest, so hashing a directory depends only on its
        // contents.
        assertEquals(done.record.sha256, rehashed.record.sha256)
    }

    @Test
    fun importRefusesAFileWithABadGgufMagic() = runBlocking {
        // A wrong 4-byte magic must be refused as GGUF_INVALID, even though the rest of the header
        // is valid.
        val result = registry.import(ImportRequest(model(tinyGguf(magic = "GGJT")).path, ImportMode.COPY)).last()
        assertEquals(RegistryCodes.GGUF_INVALID, assertIs<ImportProgress.Failed>(result).code)
        assertTrue(registry.refresh().isEmpty())
    }
}
