package com.seldaro.ai.cli

import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

class RemoteBackend(
    client: SeldaroClient,
    val ctx: CliContext,
) : CliBackend {

    // -- index ---------------------------------------------------------------------------------

    private suspend fun indexStatus(inv: CommandInvocation, out: Emitter) {
        val repo = repoPath(inv)
        val res = callApi(HttpMethod.Get, "/v1/index/status", auth = true, query = mapOf("directory" to repo))
        // A non-object response or a missing "directories" key yields an empty list, which falls
        // through to the placeholder row.
        val dirs = (res as? JsonObject)?.get("directories")?.jsonArray.orEmpty()
        // Only the first matching directory is reported.
        val hit = dirs.firstOrNull()
        // Unindexed repositories get a placeholder row instead of an empty result.
        out.result(
            hit ?: buildJsonObject {
                put("repo", repo)
                put("indexed", false)
            },
        )
    }

    private suspend fun indexClear(inv: CommandInvocation, out: Emitter) {
        val repo = repoPath(inv)
        ctx.progress("[remote] clearing the index for $repo — `examplecli index build` rebuilds it")
        // Clearing can run long, so this call allows 30 minutes (1,800,000 ms).
        val res = callApi(
            HttpMethod.Post,
            "/v1/index/clear",
            auth = true,
            body = buildJsonObject { put("directory", repo) },
            timeoutMillis = 1_800_000,
        )
        out.result(res)
    }

    // -- models --------------------------------------------------------------------------------

    private suspend fun modelAction(inv: CommandInvocation, action: String): JsonElement {
        // Percent-encoding keeps a modelId containing "/" or spaces as one path segment, so it
        // cannot change the route.
        val id = requiredArg(inv, 0, "modelId").encodeURLPathPart()
        return callApi(HttpMethod.Post, "/v1/models/$id/$action", auth = false)
    }
}
