package com.seldaro.ai.server

import com.seldaro.ai.agent.AgentDefinition
import com.seldaro.ai.agent.AgentLoop
import com.seldaro.ai.agent.ExecutionContext
import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.mcp.PackScope
import com.seldaro.ai.policy.OrgPolicyGate
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** The tools that write through the edit staging interceptor when it is on. */
private val STAGED_WRITE_TOOLS = setOf("write_file", "edit_file")

/**
 * Handles the agent-run POST request: authenticates the caller, validates the JSON body,
 * starts an [AgentLoop] for the prompt and answers 202 with the task's stream URL.
 * All state/helpers live on the server seam.
 */
internal class AgentRunPostHandler(private val server: LocalApiServer) {

    private fun agentExecutionContext(agent: AgentDefinition): ExecutionContext =
        ExecutionContext(surfaceId = ToolSurfaceId.LOCAL_API, principal = Principal.localDesktop(ToolSurfaceId.LOCAL_API), activeAgent = agent)

    suspend fun handle(call: RoutingContext) {
        val rid = server.newRequestId()
        // The request is counted before authentication, so rejected calls are counted too.
        server.requestCount.incrementAndGet()
        if (!server.requireBearer(call.call, rid)) return
        val rawBody = try {
            call.call.receiveText()
        } catch (e: Exception) {
            server.respondError(call.call, HttpStatusCode.BadRequest, "Invalid request body", rid); return
        }
        val body = try { server.json.parseToJsonElement(rawBody).jsonObject } catch (e: Exception) {
            server.respondError(call.call, HttpStatusCode.BadRequest, "Malformed JSON: ${e.message}", rid); return
        }
        // A blank but present "prompt" does not fall back to "task", so the request is rejected.
        val prompt = body.stringOrNull("prompt") ?: body.stringOrNull("task")
        if (prompt.isNullOrBlank()) { server.respondError(call.call, HttpStatusCode.BadRequest, "Missing 'prompt' field", rid); return }
        val model = body.stringOrNull("model")
        if (model.isNullOrBlank()) { server.respondError(call.call, HttpStatusCode.BadRequest, "Missing 'model' field", rid); return }

        val runProvider = server.providerRegistry.currentProvider.value
            ?: run { server.respondError(call.call, HttpStatusCode.ServiceUnavailable, "No AI provider is selected", rid); return }
        // The policy check runs before any run state is created, so a denied request leaves
        // nothing behind.
        server.orgPolicyManager?.let { pm ->
            OrgPolicyGate.denialReason(pm.policy.value, runProvider.identifier, runProvider.requiresApiKey)?.let {
                server.respondError(call.call, HttpStatusCode.Forbidden, it, rid); return
            }
        }

        // A blank agentId counts as absent, while an unknown one is rejected.
        val requestedAgentId = body.stringOrNull("agentId")?.takeIf { it.isNotBlank() }
        val requestedAgent = if (requestedAgentId != null) {
            server.agentRegistry?.get(requestedAgentId) ?: run {
                server.respondError(call.call, HttpStatusCode.BadRequest, "Unknown agentId: $requestedAgentId", rid); return
            }
        } else {
            null
        }

        // When the run table is full, drop the oldest run that is no longer active.
        if (server.agentRuns.size >= 32) {
            server.agentRuns.entries.filter { !it.value.scope.isActiveSafe() }
                .minByOrNull { it.value.startedAtMs }?.let { server.agentRuns.remove(it.key) }
        }
        // Dropping the dashes and taking 24 hex characters gives an id like "agent_" followed by
        // 24 characters, 30 in all.
        val taskId = "agent_" + UUID.randomUUID().toString().replace("-", "").take(24)
        // Nothing answers an approval for an API run: the writes the app's edit staging takes run
        // without one and wait as pending edits (/v1/edits), and plan mode refuses every other
        // approval-gated call.
        val tools = server.agentToolRegistry
        val staging = server.editStagingInterceptor
        val runTools = object : ToolRegistry by tools {
            override fun requiresApproval(toolName: String): Boolean = tools.requiresApproval(toolName) &&
                !(toolName in STAGED_WRITE_TOOLS && staging?.isStagingEnabled() == true)
        }
        val loop = AgentLoop(toolRegistry = runTools)
        loop.planMode = true
        loop.provider = runProvider
        loop.hookRegistry = server.hookRegistry
        loop.setSelfVerifier(server.selfVerifier, server.fileSystem, server.selfVerifierBody())
        requestedAgent?.let { loop.activeAgent = it }
        val events = MutableSharedFlow<AgentEvent>(replay = 64, extraBufferCapacity = 64)
        // The flow keeps the last 64 events for stream clients that subscribe after the run has
        // started. With no subscriber, emit never suspends and older events are dropped. A lagging
        // subscriber can fall up to 128 events behind before emit waits.
        // One thread: the bridges see the loop's updates in the order it makes them, so a run's
        // last message goes out before its Completed.
        val runScope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
        // The client header wins; otherwise the body may tag the run, and anything else counts as a plain API call.
        val taskSource = call.call.request.headers["X-Seldaro-Client"]?.lowercase()
            ?.let { if (it == "vscode") "vscode" else null }
            ?: body.stringOrNull("source")?.takeIf { it == "vscode" || it == "compute" }
            ?: "api"
        val run = AgentRun(
            id = taskId, loop = loop, events = events, scope = runScope,
            startedAtMs = System.currentTimeMillis(),
            prompt = prompt, model = model, providerId = runProvider.identifier, source = taskSource,
            agentId = requestedAgent?.id, agentVersion = requestedAgent?.version,
        )
        server.agentRuns[taskId] = run
        server.agentRunStore?.recordStart(with(server) { run.toStartRecord() })
        run.bridges = listOf(
            runScope.launch { streamBridge(loop, events) },
            runScope.launch { errorBridge(loop, events) },
            runScope.launch { completionBridge(loop, events, taskId) },
            runScope.launch { recordRunCompletion(loop, server, run) },
        )
        loop.sendMessage(prompt, model, runScope)
        val reply = buildJsonObject {
            put("id", rid); put("task_id", taskId); put("stream_url", "/v1/agent/stream/$taskId")
        }
        // The status is 202 because the run continues after this reply.
        call.call.response.status(HttpStatusCode.Accepted); call.call.respond(reply)
    }
}
