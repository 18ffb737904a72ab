/*
 * Implements the embedded `dataset` verbs `add`, `list` and `compose` on top of a
 * TrainingController, returning each result as JSON and reporting progress through
 * TrainingCommandIo as text lines and structured events. `add` either has the controller read the
 * file in place, or hashes the file locally and then streams it in chunks while a polling loop
 * reports progress in coarse steps. Every controller call turns TrainingException,
 * ModelLoadException and BundleCorruptException into a CliFailure. The entry points at the bottom
 * build the io and the controller from an EmbeddedCommandScope, and `add` is called with
 * streamAlways off.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.training.ComposeDatasetRequest
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.FeedbackExportFormat
import com.seldaro.ai.training.FeedbackSource
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.trainingJson
import com.seldaro.ai.training.runtime.BundleCorruptException

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `dataset` — the embedded verbs that add, list and compose datasets.
 */

private const val PROGRESS_BUCKETS = 20L
/**
 * This is 1 MiB. The same buffer size is used for hashing reads and for each uploaded chunk, so no
 * chunk is larger than this.
 */
private const val CHUNK_BYTES = 1 shl 20
/**
 * The upload loop waits this long for the put to finish before it samples the sent counter again.
 */
private const val PROGRESS_POLL_MILLIS = 500L

/**
 * Which of the [PROGRESS_BUCKETS] steps [done] out of [total] has reached;
 * 0 when the total is unknown.
 */
private fun bucketOf(done: Long, total: Long): Long =
  if (total <= 0) 0 else (done * PROGRESS_BUCKETS) / total

/**
 * Builds the structured progress event shared by the registering, hashing and uploading phases;
 * done and total are byte counts.
 */
private fun progressEvent(phase: String, done: Long, total: Long): JsonElement =
  buildJsonObject {
    put("phase", phase)
    put("bytes_done", done)
    put("bytes_total", total)
  }

// -------- dataset add --------

/**
 * `dataset add <file>` — registered in place on this host, or uploaded when
 * [streamAlways] is set or a `--name` is given.
 */
suspend fun datasetAddCore(
  io: TrainingCommandIo,
  controller: TrainingController,
  streamAlways: Boolean,
): JsonElement {
  val raw = (io.arg(0, "file"))
  // The path is made absolute so that both the controller and the error message get the path
  // resolved against the working directory.
  val file = File(raw).absoluteFile
  if (!file.isFile) throw CliFailure(CliError("bad_usage", "No such file \"$raw\" (resolved to ${file.path})."))

  // The extension decides the format on every route.
  val lower = file.name.lowercase()
  // Only .jsonl can be uploaded; a .json file is accepted only on the in-place route.
  val streamable = lower.endsWith(".jsonl")
  if (!streamable && !lower.endsWith(".json")) {
    throw CliFailure(
      CliError(
        "dataset_invalid",
        "Datasets are .jsonl (or a .json array of objects); \"${file.name}\" is neither.",
      )
    )
  }
  // A blank or whitespace-only --name counts as absent, so the file is still registered in place.
  val requestedName = io.invocation.option("name")?.trim()?.takeIf { it.isNotEmpty() }

  // Register in place unless an upload is forced or a new name is asked for.
  val info =
    if (!streamAlways && requestedName == null) {
      // The in-place route sends one event with done set to 0 and no later byte progress.
      io.event(progressEvent("registering", 0, file.length()))
      io.progress("[dataset] registering ${file.path} on this host")
      try {
        controller.addDatasetFromPath(file.path)
      } catch (e: TrainingException) {
        // The same three-way mapping of controller failures to CliFailure is repeated at every
        // controller call in this file.
        throw CliFailure(e.toCliError())
      } catch (e: ModelLoadException) {
        throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
      } catch (e: BundleCorruptException) {
        throw CliFailure(
          CliError(
            "bundle_corrupt",
            e.message ?: "the trainer bundle in this build is corrupt",
            FailureCodes.remedy("bundle_corrupt"),
          )
        )
      }
    } else {
      // The hint depends on what forced the upload: the streamAlways flag or an explicit --name.
      if (!streamable) {
        throw CliFailure(
          CliError(
            "dataset_invalid",
            "A .json array is converted to JSON Lines only when the host reads the file itself; " +
              "an upload must already be JSON Lines.",
            hint = if (streamAlways) "Convert it to .jsonl (one object per line), or run `dataset add` on " +
              "the host with --local." else "Drop --name to register the file where it is, or convert it to .jsonl.",
          )
        )
      }
      // Without --name, the upload is named after the file, extension included.
      upload(io, controller, file, name = requestedName ?: file.name)
    }

  // A null formatGuess is printed as "format unknown" instead of "null".
  io.progress("[dataset] ${info.id}: ${info.rows} rows, ${info.formatGuess ?: "format unknown"} (${info.origin})")
  return datasetJson(info)
}

/**
 * Hashes [file], then streams it to the controller as [name], reporting
 * progress for both phases.
 */
private suspend fun upload(
  io: TrainingCommandIo,
  controller: TrainingController,
  file: File,
  name: String,
): DatasetInfo {
  // The length is read once and used both for the bucket arithmetic and as declaredLength.
  val total = file.length()

  // The SHA-256 of the whole file is sent along with the upload.
  io.progress("[dataset] hashing ${file.name} ($total bytes)")
  val digest = MessageDigest.getInstance("SHA-256")
  var hashed = 0L
  // Starting at -1 means the first read, which lands in bucket 0, always emits an event.
  var hashLine = -1L
  file.inputStream().use { input ->
    val buffer = ByteArray(CHUNK_BYTES)
    while (true) {
      // Only the blocking read moves to the IO dispatcher; the digest is updated on the caller's
      // dispatcher.
      val read = withContext(Dispatchers.IO) { input.read(buffer) }
      if (read < 0) break
      digest.update(buffer, 0, read)
      hashed += read
      // Example: with total = 100,000,000, an event fires each time hashed*20/total rises, which
      // is roughly every 5 MB. That gives about 21 events, buckets 0 through 20.
      bucketOf(hashed, total).also { bucket ->
        if (bucket > hashLine) {
          hashLine = bucket
          io.event(progressEvent("hashing", hashed, total))
        }
      }
    }
  }
  // Lowercase hex with two digits per byte, which gives 64 characters for SHA-256.
  val sha = digest.digest().joinToString("") { "%02x".format(it) }
  io.progress("[dataset] sha256 $sha; uploading as \"$name\"")

  // The counter is written by the flow producer on the IO dispatcher and read by the polling loop,
  // so it must be atomic.
  val sent = AtomicLong(0)
  return try {
    coroutineScope {
      // The put runs as a child of coroutineScope, so a failure inside it ends the scope and
      // reaches the catch clauses below.
      val pending = async {
        controller.putDataset(
          name = name,
          bytes = fileChunks(file, sent),
          declaredSha256 = sha,
          declaredLength = total,
        )
      }
      var sentLine = -1L
      // Poll the sent counter while the upload runs.
      while (true) {
        // The result is null on timeout. Once the upload job has completed it is non-null, because
        // join returns Unit.
        val done = withTimeoutOrNull(PROGRESS_POLL_MILLIS) { pending.join() }
        if (done == null) {
          val now = sent.get()
          bucketOf(now, total).also { bucket ->
            if (bucket > sentLine) {
              sentLine = bucket
              io.event(progressEvent("uploading", now, total))
            }
          }
        } else {
          // The final event is sent whatever the bucket, so the last reported value is the full
          // count sent.
          io.event(progressEvent("uploading", sent.get(), total))
          break
        }
      }
      // await yields the DatasetInfo or rethrows the exception from putDataset.
      pending.await()
    }
  } catch (e: TrainingException) {
    throw CliFailure(e.toCliError())
  } catch (e: ModelLoadException) {
    throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
  } catch (e: BundleCorruptException) {
    throw CliFailure(
      CliError(
        "bundle_corrupt",
        e.message ?: "the trainer bundle in this build is corrupt",
        FailureCodes.remedy("bundle_corrupt"),
      )
    )
  }
}

/**
 * The flow is cold: the file is opened only when putDataset collects it. The counter is increased
 * before each emit, so it counts bytes handed to the collector, not bytes confirmed.
 */
private fun fileChunks(file: File, sent: AtomicLong): Flow<ByteArray> =
  flow {
    file.inputStream().use { input ->
      val buffer = ByteArray(CHUNK_BYTES)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        sent.addAndGet(read.toLong())
        // A copy is taken because the buffer is overwritten on the next read.
        emit(buffer.copyOf(read))
      }
    }
  }.flowOn(Dispatchers.IO)

/** The wire shape of a [DatasetInfo]. */
fun datasetJson(info: DatasetInfo): JsonElement =
  trainingJson.encodeToJsonElement(DatasetInfo.serializer(), info)

// -------- dataset list --------

suspend fun datasetListCore(io: TrainingCommandIo, controller: TrainingController): JsonElement {
  val datasets =
    try {
      // An empty list is not an error.
      controller.datasets()
    } catch (e: TrainingException) {
      throw CliFailure(e.toCliError())
    } catch (e: ModelLoadException) {
      throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
    } catch (e: BundleCorruptException) {
      throw CliFailure(
        CliError(
          "bundle_corrupt",
          e.message ?: "the trainer bundle in this build is corrupt",
          FailureCodes.remedy("bundle_corrupt"),
        )
      )
    }
  if (datasets.isEmpty()) {
    io.progress("[dataset] none yet — `examplecli dataset add <file.jsonl>` adds one")
  }
  // The list is wrapped under the "datasets" key, so an empty result is {"datasets": []}.
  return buildJsonObject {
    put("datasets", trainingJson.encodeToJsonElement(ListSerializer(DatasetInfo.serializer()), datasets))
  }
}

// -------- dataset compose --------

/**
 * `dataset compose --concat <ds> [--concat <ds2>] [--feedback <model> [--format sft|dpo]]`.
 *
 * [ComposeDatasetRequest.validationError] is checked before the request is sent.
 */
suspend fun datasetComposeCore(io: TrainingCommandIo, controller: TrainingController): JsonElement {
  // Entries are trimmed but not filtered; blank ids are left for validationError to judge.
  val concat = io.invocation.listOptions["concat"].orEmpty().map { it.trim() }
  val feedbackModel = io.invocation.option("feedback")?.trim()?.takeIf { it.isNotEmpty() }
  // When optionOrDefault gives null, the SFT wire value is used; the text is lowercased so the
  // match ignores case.
  val formatRaw = (io.invocation.optionOrDefault("format") ?: FeedbackExportFormat.SFT.wire).trim().lowercase()
  if (feedbackModel == null) {
    // --format says how rated replies are written out; without --feedback
    // there are none, so naming one is a mistake worth catching rather than
    // silently ignoring.
    val explicit = io.invocation.option("format") != null
    if (explicit) {
      throw CliFailure(
        CliError("bad_usage", "--format says how rated replies become rows, so it needs --feedback <model>.")
      )
    }
  }
  // The format is parsed even without --feedback, so an unknown default still fails here.
  val format =
    FeedbackExportFormat.fromWire(formatRaw)
      ?: throw CliFailure(unknownValue("--format", formatRaw, DATASET_FEEDBACK_FORMATS))
  // The format has an effect only through this FeedbackSource; with no --feedback it is dropped.
  val feedback = feedbackModel?.let { FeedbackSource(model = it, format = format) }
  val requestedName = io.invocation.option("name")?.trim()?.takeIf { it.isNotEmpty() }
  val request = ComposeDatasetRequest(concat = concat, feedback = feedback, name = requestedName)

  // The request is checked locally before it reaches the controller.
  request.validationError()?.let { reason ->
    throw CliFailure(
      CliError(
        "bad_usage",
        "`dataset compose`: $reason.",
        hint = "Pass --concat <ds-id> (repeatable) and/or --feedback <model-id>.",
      )
    )
  }

  val info =
    try {
      controller.composeDataset(request)
    } catch (e: TrainingException) {
      throw CliFailure(e.toCliError())
    } catch (e: ModelLoadException) {
      throw CliFailure(CliError(e.code, e.message ?: e.code, e.hint))
    } catch (e: BundleCorruptException) {
      throw CliFailure(
        CliError(
          "bundle_corrupt",
          e.message ?: "the trainer bundle in this build is corrupt",
          FailureCodes.remedy("bundle_corrupt"),
        )
      )
    }
  // When parentIds is null, the message says "its sources" instead of listing ids.
  val mixed = info.parentIds?.joinToString(", ") ?: "its sources"
  io.progress("[dataset] ${info.id}: ${info.rows} rows from $mixed")
  return datasetJson(info)
}

// -------- embedded entry points --------

suspend fun datasetAdd(scope: EmbeddedCommandScope): JsonElement =
  datasetAddCore(scope.trainingIo(), TrainingBindings.controller(scope.graph), streamAlways = false)

/**
 * Like the other entry points, this resolves the controller from the scope's graph for each call.
 */
suspend fun datasetList(scope: EmbeddedCommandScope): JsonElement =
  datasetListCore(scope.trainingIo(), TrainingBindings.controller(scope.graph))

suspend fun datasetCompose(scope: EmbeddedCommandScope): JsonElement =
  datasetComposeCore(scope.trainingIo(), TrainingBindings.controller(scope.graph))
