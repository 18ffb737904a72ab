package com.seldaro.ai.cli

import com.seldaro.ai.training.remote.RemoteTrainingController
import io.ktor.client.engine.HttpClientEngine
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.JsonElement

/**
 * The remote implementation of the contract: the same command surface, the
 * gateway behind it.
 *
 * Each command maps the invocation to one gateway endpoint, or runs the shared
 * training core against the remote training controller, and passes the result
 * through to the emitter.
 *
 * Supported commands without a remote handler fail with a clear internal error.
 */
class RemoteBackend(
    private val baseUrl: String,
    /** Supplies the access token for each request. */
    private val accessToken: () -> String,
    /** Optional HTTP client engine. */
    private val engine: HttpClientEngine? = null,
) : CliBackend {

    override val locality: String = "remote"

    /**
     * Both clients share the base URL, the engine and the token supplier; the token is a function,
     * so each request can read a current value.
     */
    private val training = RemoteTrainingController(baseUrl, accessToken, engine)
    private val trainingChat = RemoteChatClient(baseUrl, accessToken, engine)

    internal class Emitter(
        private val jsonMode: Boolean,
        private val verbose: Boolean,
        private val sink: OutputSink,
    ) {
        // Only error() changes this, so the code always reflects an error that was actually
        // written to the sink.
        var exitCode: Int = Exit.OK
            private set

        fun vlog(message: () -> String) {
            // The message is a lambda so its string is only built when verbose output is on.
            if (verbose) sink.err("[remote] ${message()}")
        }

        // A JsonElement from the gateway is written as is; any other value is serialized through
        // the serializer looked up for its runtime class, which kotlinx.serialization rejects for
        // classes that are not serializable, and dispatch then reports that as an internal error.
        suspend fun result(value: Any) {
            if (jsonMode) {
                sink.out(
                    when (value) {
                        is JsonElement -> DataComputers.prettyJson.encodeToString(JsonElement.serializer(), value)
                        else -> DataComputers.prettyJson.encodeToString(
                            kotlinx.serialization.serializer(value::class.java),
                            value,
                        )
                    },
                )
            } else {
                sink.out(Human.render(value))
            }
        }

        suspend fun error(error: CliError) {
            // Errors go to stderr and follow the same JSON or human mode as results, so a JSON
            // consumer can parse both streams.
            sink.err(Errors.render(error, jsonMode))
            exitCode = Exit.forError(error)
        }
    }

    override suspend fun dispatch(invocation: CommandInvocation, output: OutputSink, json: Boolean, quiet: Boolean): Int {
        // Progress logging is on unless quiet is set; json only changes how results and errors are
        // rendered.
        val emitter = Emitter(json, verbose = !quiet, sink = output)
        try {
            dispatch(invocation, emitter)
        } catch (e: CliException) {
            emitter.error(e.cliError)
        } catch (e: Exception) {
            // CancellationException is itself an Exception, so without this rethrow a cancelled
            // coroutine would be reported as an "internal" error and turned into an exit code
            // instead of stopping.
            if (e is kotlinx.coroutines.CancellationException) throw e
            emitter.error(CliError("internal", e.message ?: "remote backend failure."))
        }
        // Stays Exit.OK unless error() ran; if several errors are emitted, the last one decides
        // the code.
        return emitter.exitCode
    }

    private suspend fun dispatch(invocation: CommandInvocation, out: Emitter) {
        // An unknown id is not thrown; it is emitted through the emitter, so it takes the same
        // exit-code path as other errors.
        when (invocation.spec.id) {
            "status" -> status(out)

            // --- policy / mcp / edits ---
            "policy.show" -> out.result(callApi(HttpMethod.Get, "/v1/policy", auth = true))
            "mcp.credential" -> out.result(
                callApi(HttpMethod.Get, "/v1/mcp/credential", auth = false, query = mapOf("client_id" to "example-cli")),
            )
            "edits.list" -> out.result(callApi(HttpMethod.Get, "/v1/edits", auth = true))
            "edits.show" -> editsShow(invocation, out)
            "edits.apply" -> out.result(editAction(invocation, "apply"))
            "edits.reject" -> out.result(editAction(invocation, "reject"))
            "edits.apply-all" -> out.result(callApi(HttpMethod.Post, "/v1/edits/apply-all", auth = true))

            // --- providers ---
            "provider.list" -> out.result(callApi(HttpMethod.Get, "/v1/providers", auth = true))
            "provider.test" -> {
                // Encoded so an id containing "/" or spaces stays one path segment instead of
                // changing the route.
                val id = requiredArg(invocation, 0, "providerId").encodeURLPathPart()
                out.result(callApi(HttpMethod.Post, "/v1/providers/$id/test", auth = true, timeoutMillis = 60_000L))
            }

            // --- packs ---
            "pack.list" -> out.result(callApi(HttpMethod.Get, "/v1/packs", auth = true))
            "pack.enable" -> out.result(packAction(invocation, "enable"))
            "pack.disable" -> out.result(packAction(invocation, "disable"))

            // --- agent ---
            "agent.list" -> out.result(callApi(HttpMethod.Get, "/v1/agents", auth = true))
            "agent.run" -> agentRun(invocation, out)
            "agent.stream" -> streamRun(requiredArg(invocation, 0, "runId"), out)
            "agent.stop" -> {
                // Encoded for the same reason as the provider id; stopping a run is a DELETE on
                // its stream resource.
                val id = requiredArg(invocation, 0, "runId").encodeURLPathPart()
                out.result(callApi(HttpMethod.Delete, "/v1/agent/stream/$id", auth = true))
            }
            "agent.runs" -> agentRuns(invocation, out)

            // --- config ---
            "config.get" -> configGet(invocation, out)
            "config.set" -> configSet(invocation, out)

            // --- index ---
            "index.build" -> indexBuild(invocation, out)
            "index.status" -> indexStatus(invocation, out)
            "index.clear" -> indexClear(invocation, out)

            // --- knowledge ---
            "knowledge.add" -> knowledgeAdd(invocation, out)
            "knowledge.list" -> knowledgeList(invocation, out)
            "knowledge.search" -> knowledgeSearch(invocation, out)

            // --- training / models ---
            "model.list" -> {
                // With --cloud the gateway model catalogue is fetched without auth; otherwise the
                // list comes from the training controller's records.
                if (invocation.flag("cloud")) {
                    out.result(callApi(HttpMethod.Get, "/v1/models", auth = false))
                } else {
                    trainingCommand(invocation, out) { modelListCore(it, RemoteRecords(training)) }
                }
            }
            "model.info" -> trainingCommand(invocation, out) { modelInfoCore(it, RemoteRecords(training)) }
            "model.load" -> out.result(modelAction(invocation, "load"))
            "model.unload" -> out.result(modelAction(invocation, "unload"))
            "model.chat" -> trainingCommand(invocation, out) { io ->
                val modelId = io.arg(0, "modelId")
                modelChatCore(io, modelId, remoteChatPieces(trainingChat, modelId, chatMessages(io), chatMaxTokens(io)))
            }
            "model.import" -> trainingCommand(invocation, out) { io ->
                val request = confirmImportLicence(io, modelImportRequest(io, false))
                // The progress line names the gateway URL because the import path is resolved on
                // that host, not locally.
                io.progress("[model] importing ${request.path} on $baseUrl (${request.mode.wire})")
                followStarted(io, training.importModel(request).jobId, 0L, "model", true)
            }
            "model.convert" -> trainingCommand(invocation, out) { io ->
                followStarted(io, training.convertModel(convertRequest(io)).jobId, 0L, "model")
            }
            "model.rm" -> trainingCommand(invocation, out) { modelRmCore(it, training) }
            "model.rate" -> trainingCommand(invocation, out) { modelRateCore(it, training) }
            "model.compare" -> trainingCommand(invocation, out) { io ->
                followStarted(io, training.compare(compareRequest(io)).jobId, 0L, "compare")
            }
            "dataset.list" -> trainingCommand(invocation, out) { datasetListCore(it, training) }
            "dataset.add" -> trainingCommand(invocation, out) { datasetAddCore(it, training, remote = true) }
            "dataset.compose" -> trainingCommand(invocation, out) { datasetComposeCore(it, training) }
            "train.run" -> trainingCommand(invocation, out) { trainRunRemote(it) }
            "train.start" -> trainingCommand(invocation, out) { trainStartCore(it, training) }
            "train.list" -> trainingCommand(invocation, out) { trainListCore(it, training) }
            "train.status" -> trainingCommand(invocation, out) { trainStatusCore(it, training) }
            "train.logs" -> trainingCommand(invocation, out) { trainLogsCore(it, training) }
            "train.cancel" -> trainingCommand(invocation, out) { trainCancelCore(it, training) }
            "train.resume" -> trainingCommand(invocation, out) { trainResumeCore(it, training) }
            "train.delete" -> trainingCommand(invocation, out) { trainDeleteCore(it, training) }
            "train.watch" -> trainingCommand(invocation, out) { io ->
                trainWatchCore(io, training, FollowSignal.shutdownHook())
            }
            "train.doctor" -> trainingCommand(invocation, out) { trainDoctorCore(it, training, null) }
            "train.validate" -> trainingCommand(invocation, out) { trainValidateCore(it, training) }
            "train.retry" -> trainingCommand(invocation, out) { trainRetryCore(it, training) }
            "train.schema" -> trainingCommand(invocation, out) {
                trainSchemaCore(it, RemoteSchema(training))
            }
            "train.setup" -> trainingCommand(invocation, out) { io ->
                followStarted(
                    io,
                    training.setupRuntime(setupProfile(invocation), invocation.flag("build-llama-cpp")).jobId,
                    0L,
                    "setup",
                )
            }

            // Supported commands without a remote handler fail clearly.
            else -> out.error(
                CliError(
                    "internal",
                    "`${invocation.spec.invocation}` is declared supported but has no remote handler.",
                    "Re-run with --local.",
                ),
            )
        }
    }

}
