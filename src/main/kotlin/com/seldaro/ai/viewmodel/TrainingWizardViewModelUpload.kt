package com.seldaro.ai.viewmodel

import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.DatasetInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.kotlincrypto.hash.sha2.SHA256

internal suspend fun TrainingWizardViewModel.uploadDataset(
    fs: FileSystem,
    path: String,
    host: TrainingHost,
    name: String,
) {
    try {
        val size = fs.fileSize(path)
        val chunks = fs.readFileChunks(path)
        val info: DatasetInfo
        if (chunks == null) {
            // No streaming support: buffer the whole file
            val data = fs.readFileBytes(path) ?: error("Could not read $path.")
            // With a single buffered chunk, progress stays at 0 until putDataset returns.
            _state.update {
                it.copy(
                    upload = UploadProgress(name, UploadProgress.Phase.UPLOADING, 0L, data.size.toLong()),
                )
            }
            info = controllerFor(host).putDataset(
                name,
                flowOf(data),
                TrainingWizardViewModel.sha256Of(listOf(data)),
                data.size.toLong(),
            )
        } else {
            // The digest is needed before the upload starts, so the chunks are read once to
            // hash them and then read again while they are sent.
            val digest = SHA256()
            // Counters are Long so files above 2 GiB don't overflow.
            var seen = 0L
            // This relies on the chunk flow being readable a second time; the first pass only
            // hashes and reports HASHING progress.
            chunks.collect { chunk ->
                digest.update(chunk)
                seen += chunk.size
                _state.update {
                    it.copy(
                        upload = UploadProgress(name, UploadProgress.Phase.HASHING, seen, size),
                    )
                }
            }
            val sha = TrainingWizardViewModel.toHex(digest.digest())
            var sent = 0L
            // onEach is lazy, so these progress updates only happen while putDataset collects the
            // body.
            val body = chunks.onEach { chunk ->
                sent += chunk.size
                _state.update {
                    it.copy(
                        upload = UploadProgress(name, UploadProgress.Phase.UPLOADING, sent, size),
                    )
                }
            }
            info = controllerFor(host).putDataset(name, body, sha, size)
        }
        // A blank server-side name falls back to the local name.
        val label = info.sourceName.ifBlank { name }
        _state.update { it.copy(notice = "Uploaded $label as ${info.id}.", upload = null) }
        // Point the training source at the uploaded dataset.
        dispatch(
            WizardAction.SetTrainRef(
                JsonObject(
                    mapOf(
                        "source" to JsonPrimitive("dataset"),
                        "id" to JsonPrimitive(info.id),
                    )
                )
            )
        )
        loadDatasets()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        _state.update { it.copy(error = failureOf(e), upload = null) }
    }
}
