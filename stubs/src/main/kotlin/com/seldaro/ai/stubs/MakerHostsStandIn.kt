// Stand-in for the maker's servers that the store agent, the admin model catalogue, team knowledge
// sync, telemetry, the org policy and the domain packs call over HTTPS (`api.commerce-gateway.example`,
// `api.gateway.example`, `api.vendor.example`, `api.analytics.example`, `api.platform.example`), which
// can't be reached here. One HTTPS server on 127.0.0.1 (or the address given) answers the routes those
// clients call, from in-memory state that lives as long as the
// process: the commerce policy, triggers, the approval queue and the activity feed (a fired trigger's
// agent proposes an action that the saved policy then blocks, executes or holds for approval), the
// summary counted from that feed, the gateway's model catalogue, the workspaces' team knowledge and
// the telemetry events (counted by name). The org policy and entitlement summary of an account are
// the files the tester writes as `<SELDARO_HOME>/sdk/org-policy-<user id>.json` and
// `entitlements-<user id>.json` (absent: a null payload). A built-in domain pack's calls are answered
// from `<SELDARO_HOME>/sdk/platform-<pack id>.json` (`{"apiKey": "...", "records": {"<path under the
// pack's base path>": [...]}}`, written by the tester; writes land there), for the method and path
// template one of the pack's tools declares, the key checked in the pack's auth header.
// The caller is the account the local sign-in stand-in
// issued the bearer to (`<SELDARO_HOME>/sdk/accounts.json`, so run it with the app's home): an
// unknown bearer gets 401; the commerce and catalogue routes answer 403 unless the account's
// `roleType` is ADMIN, SUPER_ADMIN or SELDARO_ADMIN. Its certificate is made at start with the JDK's
// keytool for those host names into `<keys>/maker-hosts.p12` (password "changeit"); a run trusts it
// with -Djavax.net.ssl.trustStore and maps the host names to the bound address with -Djdk.net.hosts.file.
package com.seldaro.ai.stubs

import com.seldaro.ai.commerce.AgentActionRecord
import com.seldaro.ai.commerce.AgentActionRequest
import com.seldaro.ai.commerce.AgentTrigger
import com.seldaro.ai.commerce.CommerceAgentPolicy
import com.seldaro.ai.commerce.ReplayDecision
import com.seldaro.ai.commerce.decideAction
import com.seldaro.ai.packs.builtinPacks
import com.seldaro.auth.core.handler.LocalAccounts
import com.seldaro.core.feature.aigateway.model.AiGatewayModel
import com.seldaro.core.feature.knowledge.model.KnowledgeEntity
import com.seldaro.core.storage.SdkStore
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 443
    val keys = File(args.getOrNull(1) ?: "maker-hosts.keys")
    val address = args.getOrNull(2) ?: "127.0.0.1"
    val host = MakerHostsStandIn(keys, port, address)
    println("maker hosts stand-in on https://$address:${host.port} for ${MakerHostsStandIn.HOSTS.joinToString()}")
    println("trust store: ${host.keyStore} (changeit)")
}

class MakerHostsStandIn(keyDir: File, port: Int = 0, address: String = "127.0.0.1") : AutoCloseable {
    val keyStore = File(keyDir, "maker-hosts.p12")
    private val server: HttpsServer
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    // Commerce gateway state.
    private var policy: CommerceAgentPolicy? = null
    private val triggers = mutableListOf<AgentTrigger>()
    private val pending = mutableListOf<AgentActionRequest>()
    /** Newest first. */
    private val activity = mutableListOf<AgentActionRecord>()
    private var agentKey: String? = null
    private val proposals = AtomicInteger()

    /** The gateway's model catalogue by id. */
    private val models = ConcurrentHashMap<String, AiGatewayModel>()

    /** Team knowledge by workspace, each entity with the sequence number of its last write (the pull cursor). */
    private val knowledge = ConcurrentHashMap<String, MutableList<Pair<Long, KnowledgeEntity>>>()
    private var knowledgeSeq = 0L

    /** Telemetry events accepted, counted by event name. */
    val telemetryCounts = ConcurrentHashMap<String, Int>()

    val port: Int get() = server.address.port

    init {
        if (!keyStore.isFile) {
            keyDir.mkdirs()
            ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA", "-alias", "maker-hosts",
                "-dname", "CN=${HOSTS.first()}", "-ext", "SAN=" + (HOSTS.map { "dns:$it" } + "ip:$address").joinToString(","),
                "-validity", "30", "-storetype", "PKCS12", "-keystore", keyStore.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start().waitFor()
        }
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val sslContext = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, PASSWORD.toCharArray()) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress(address, port), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.createContext("/") { ex ->
            try {
                synchronized(this) { route(ex) }
            } catch (e: Exception) {
                reply(ex, 400, error(e.message ?: "bad request"))
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val body = ex.requestBody.readBytes().decodeToString()
        println("$method $host$path")
        when {
            path == "/api/telemetry/ai" && method == "POST" -> {
                val event = json.parseToJsonElement(body).jsonObject["event"]?.jsonPrimitive?.contentOrNull
                    ?: return reply(ex, 400, error("event is required"))
                val count = telemetryCounts.merge(event, 1, Int::plus)
                println("telemetry: $event ($count)")
                reply(ex, 202, """{"status":"accepted"}""")
            }
            path == "/api/ai/v1/returns" && method == "GET" -> returns(ex)
            path == "/api/ai/policy" && method == "GET" -> accountRecord(ex, "org-policy")
            path == "/api/subscription/entitlements/summary" && method == "GET" -> accountRecord(ex, "entitlements")
            path == "/api/knowledge/entities" -> {
                caller(ex) ?: return
                if (method == "GET") pullKnowledge(ex, query) else pushKnowledge(ex, body)
            }
            path.startsWith("/api/ai/admin/models") -> {
                admin(ex) ?: return
                catalogue(ex, method, path.removePrefix("/api/ai/admin/models").removePrefix("/"), body)
            }
            path.startsWith(COMMERCE) -> {
                val user = admin(ex) ?: return
                commerce(ex, method, path.removePrefix(COMMERCE).split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }, query, body, user)
            }
            else -> platform(ex, method, ex.requestURI.path, query, body)
        }
    }

    // ── Callers ──────────────────────────────────────────────────────────────

    /** The signed-in account's user id and role, or null after answering 401. */
    private fun caller(ex: HttpExchange): Pair<String, String?>? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val user = LocalAccounts.userForToken(token)
            ?: return null.also { reply(ex, 401, error("unknown or expired session")) }
        return user.id to user.roleType
    }

    /** The caller's user id when it holds an admin role, or null after answering 401/403. */
    private fun admin(ex: HttpExchange): String? {
        val (id, role) = caller(ex) ?: return null
        if (role?.trim()?.uppercase() !in ADMIN_ROLES) return null.also { reply(ex, 403, error("requires an admin role")) }
        return id
    }

    // ── Commerce gateway ─────────────────────────────────────────────────────

    private fun commerce(ex: HttpExchange, method: String, parts: List<String>, query: Map<String, String>, body: String, userId: String) {
        val route = "$method ${parts.first()}"
        when {
            route == "GET policy" -> reply(ex, 200, envelope(policy?.let { json.encodeToJsonElement(CommerceAgentPolicy.serializer(), it) }))
            route == "PUT policy" -> {
                val saved = json.decodeFromString(CommerceAgentPolicy.serializer(), body)
                if (saved.dailySpendCapMinor < 0 || saved.maxRefundMinor < 0 || saved.autoApproveUnderMinor < 0) {
                    return reply(ex, 422, error("amounts can't be negative"))
                }
                policy = saved
                reply(ex, 200, envelope(json.encodeToJsonElement(CommerceAgentPolicy.serializer(), saved)))
            }
            route == "POST provision" -> provision(ex)
            route == "GET approvals" -> reply(ex, 200, envelope(json.encodeToJsonElement(ListSerializer(AgentActionRequest.serializer()), pending)))
            route == "POST approvals" && parts.size == 3 -> decide(ex, parts[1], parts[2], body, userId)
            route == "GET activity" -> {
                val from = query["cursor"]?.toIntOrNull() ?: 0
                val limit = query["limit"]?.toIntOrNull() ?: 20
                val page = activity.drop(from).take(limit)
                val next = (from + page.size).takeIf { it < activity.size }?.toString()
                reply(ex, 200, buildJsonObject {
                    put("status", "ok")
                    put("payload", json.encodeToJsonElement(ListSerializer(AgentActionRecord.serializer()), page))
                    next?.let { put("nextCursor", it) }
                }.toString())
            }
            route == "POST actions" && parts.getOrNull(2) == "revert" -> revert(ex, parts[1], userId)
            route == "GET triggers" -> replyTriggers(ex)
            route == "PUT triggers" -> {
                val list = json.parseToJsonElement(body).jsonObject["triggers"] ?: return reply(ex, 400, error("triggers is required"))
                val saved = json.decodeFromJsonElement(ListSerializer(AgentTrigger.serializer()), list)
                triggers.clear()
                triggers += saved.map { if (it.id.isBlank()) it.copy(id = UUID.randomUUID().toString()) else it }
                replyTriggers(ex)
            }
            route == "POST triggers" && parts.size == 3 -> {
                val index = triggers.indexOfFirst { it.id == parts[1] }
                if (index < 0) return reply(ex, 404, error("no trigger ${parts[1]}"))
                when (parts[2]) {
                    "enable", "disable" -> triggers[index] = triggers[index].copy(enabled = parts[2] == "enable")
                    "fire" -> fire(triggers[index]) ?: return reply(ex, 409, error("the trigger is disabled"))
                    else -> return reply(ex, 404, error("no route ${parts[2]}"))
                }
                replyTriggers(ex)
            }
            route == "GET summary" -> summary(ex, query["window"] ?: "7d")
            else -> reply(ex, 404, error("no route $route"))
        }
    }

    private fun provision(ex: HttpExchange) {
        val created = policy == null
        // A new policy is off with no money actions allowed until the owner edits it.
        if (created) policy = CommerceAgentPolicy()
        val key = agentKey ?: ("agk_" + UUID.randomUUID().toString().replace("-", "")).also { agentKey = it }
        val suggested = AgentTrigger(event = "return.requested", agentId = "store-operations")
        if (triggers.none { it.event == suggested.event }) triggers += suggested.copy(id = UUID.randomUUID().toString())
        reply(ex, 200, buildJsonObject {
            put("status", "ok")
            put("payload", buildJsonObject {
                put("agentApiKey", key)
                put("keyFingerprint", sha256(key).take(16))
                putJsonArray("scopesGranted") { (listOf("store.read", "orders.queue") + policy!!.allowedActions.sorted()).forEach { add(JsonPrimitive(it)) } }
                put("policyCreated", created)
                put("policyEnabled", policy!!.enabled)
                put("suggestedTrigger", buildJsonObject { put("event", suggested.event); put("agentId", suggested.agentId) })
            })
        }.toString())
    }

    /**
     * The trigger's agent proposes a refund on a new order, of 10.00 more for each proposal so far; the saved
     * policy bands it as the app's own [decideAction] does (and blocks it past the daily spend cap): blocked,
     * executed at once, or queued for approval. Null when the trigger is disabled.
     */
    private fun fire(trigger: AgentTrigger): Unit? {
        if (!trigger.enabled) return null
        val n = proposals.incrementAndGet()
        val p = policy ?: CommerceAgentPolicy()
        val request = AgentActionRequest(
            requestId = UUID.randomUUID().toString(), action = "refund", targetId = "order-$n", amountMinor = n * 1_000L,
            reason = "${trigger.event} (trigger ${trigger.id})", agentId = trigger.agentId, createdAt = Instant.now().toString(),
        )
        val spentToday = activity.filter { it.result == "executed" && Instant.parse(it.createdAt) > Instant.now().minusSeconds(86_400) }
            .sumOf { it.amountMinor }
        val decision = decideAction(p, request.action, request.amountMinor).first
        when {
            decision == ReplayDecision.Blocked || (p.dailySpendCapMinor > 0 && spentToday + request.amountMinor > p.dailySpendCapMinor) ->
                record(request, decision = "blocked", result = "not executed", reversible = false, by = null)
            decision == ReplayDecision.Auto -> record(request, decision = "auto_approved", result = "executed", reversible = true, by = null)
            else -> pending += request
        }
        return Unit
    }

    private fun decide(ex: HttpExchange, requestId: String, verb: String, body: String, userId: String) {
        val request = pending.firstOrNull { it.requestId == requestId } ?: return reply(ex, 404, error("no pending request $requestId"))
        val reason = json.parseToJsonElement(body.ifBlank { "{}" }).jsonObject["reason"]?.jsonPrimitive?.contentOrNull.orEmpty()
        when (verb) {
            "approve" -> record(request, decision = "approved", result = "executed", reversible = true, by = userId)
            "reject" -> record(request, decision = "rejected", result = "not executed" + reason.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty(), reversible = false, by = userId)
            else -> return reply(ex, 404, error("no route $verb"))
        }
        pending.remove(request)
        reply(ex, 200, """{"status":"ok"}""")
    }

    private fun revert(ex: HttpExchange, actionId: String, userId: String) {
        val index = activity.indexOfFirst { it.id == actionId }
        if (index < 0) return reply(ex, 404, error("no action $actionId"))
        val action = activity[index]
        if (!action.reversible) return reply(ex, 409, error("not reversible"))
        activity[index] = action.copy(reversible = false, result = "reverted")
        activity.add(0, action.copy(
            id = UUID.randomUUID().toString(), action = "revert_${action.action}", decision = "reverted", approvedByUserId = userId,
            reversible = false, result = "executed", createdAt = Instant.now().toString(),
        ))
        reply(ex, 200, """{"status":"ok"}""")
    }

    private fun record(request: AgentActionRequest, decision: String, result: String, reversible: Boolean, by: String?) {
        activity.add(0, AgentActionRecord(
            id = UUID.randomUUID().toString(), action = request.action, targetId = request.targetId, amountMinor = request.amountMinor,
            decision = decision, approvedByUserId = by, reversible = reversible, result = result, agentId = request.agentId,
            createdAt = Instant.now().toString(),
        ))
    }

    private fun summary(ex: HttpExchange, window: String) {
        val seconds = when (window) { "24h" -> 86_400L; "7d" -> 7 * 86_400L; "30d" -> 30 * 86_400L; else -> return reply(ex, 400, error("unknown window $window")) }
        val to = Instant.now()
        val from = to.minusSeconds(seconds)
        fun inWindow(start: Instant, end: Instant) = activity.filter { Instant.parse(it.createdAt).let { t -> t > start && t <= end } }
        val rows = inWindow(from, to)
        val executed = rows.filter { it.result == "executed" || it.result == "reverted" }
        val previous = inWindow(from.minusSeconds(seconds), from).count { it.result == "executed" || it.result == "reverted" }
        reply(ex, 200, buildJsonObject {
            put("status", "ok")
            put("payload", buildJsonObject {
                put("window", window)
                put("fromMillis", from.toEpochMilli())
                put("toMillis", to.toEpochMilli())
                put("ordersHandled", rows.mapNotNull { it.targetId }.distinct().size)
                put("actionsExecuted", executed.size)
                put("actionsPending", pending.size)
                put("actionsApproved", rows.count { it.decision == "approved" })
                put("actionsRejected", rows.count { it.decision == "rejected" })
                put("actionsBlocked", rows.count { it.decision == "blocked" })
                put("autoMovedMinor", rows.filter { it.decision == "auto_approved" }.sumOf { it.amountMinor })
                put("heldForApprovalMinor", pending.sumOf { it.amountMinor })
                putJsonArray("byAction") {
                    executed.groupBy { it.action }.forEach { (action, list) ->
                        add(buildJsonObject { put("action", action); put("count", list.size); put("amountMinor", list.sumOf { it.amountMinor }) })
                    }
                }
                put("prevWindowComparison", buildJsonObject { put("actionsExecutedDelta", executed.size - previous) })
            })
        }.toString())
    }

    /** The pending refunds as the returns list; the caller's key must be the provisioned agent key. */
    private fun returns(ex: HttpExchange) {
        val key = ex.requestHeaders.getFirst("X-API-Key")
        if (key == null || key != agentKey) return reply(ex, 401, error("unknown API key"))
        val refunds = pending.filter { it.action == "refund" }
        reply(ex, 200, buildJsonObject {
            put("status", "ok")
            put("payload", buildJsonObject {
                putJsonArray("returns") {
                    refunds.forEach {
                        add(buildJsonObject {
                            put("returnId", "ret-" + it.requestId.take(8)); put("orderId", it.targetId.orEmpty())
                            put("status", "RECEIVED"); put("refundAmount", it.amountMinor / 100.0)
                        })
                    }
                }
                put("total", refunds.size)
            })
        }.toString())
    }

    private fun replyTriggers(ex: HttpExchange) =
        reply(ex, 200, envelope(json.encodeToJsonElement(ListSerializer(AgentTrigger.serializer()), triggers)))

    // ── Org policy and entitlements ──────────────────────────────────────────

    /** The caller's `<name>-<user id>.json` as the payload, null when the tester wrote none. */
    private fun accountRecord(ex: HttpExchange, name: String) {
        val (id, _) = caller(ex) ?: return
        val payload = SdkStore.read("$name-${id.replace(Regex("[^A-Za-z0-9_-]"), "_")}.json", JsonElement.serializer())
        reply(ex, 200, envelope(payload ?: JsonNull))
    }

    // ── Platform gateway (domain packs) ──────────────────────────────────────

    @Serializable
    private data class PlatformData(val apiKey: String = "", val records: Map<String, JsonElement> = emptyMap())

    /**
     * A call one of the built-in packs' tools declares (method and path template under the pack's base
     * path), answered from the records the tester keeps per path: GET reads the records at the path (a
     * list filtered by the query's fields) or the element of its parent list with that id, POST appends
     * to the list at the path, PUT replaces, PATCH merges into, DELETE removes the record the path names.
     */
    private fun platform(ex: HttpExchange, method: String, path: String, query: Map<String, String>, body: String) {
        val (pack, spec) = builtinPacks().firstNotNullOfOrNull { pack ->
            val rel = path.removePrefix(pack.baseUrlKey).takeIf { path.startsWith(pack.baseUrlKey + "/") }
            pack.tools.firstOrNull { it.method.equals(method, ignoreCase = true) && rel != null && templateMatches(it.pathTemplate, rel) }
                ?.let { pack to it }
        } ?: return reply(ex, 404, error("no route $method $path"))
        val file = "platform-${pack.id}.json"
        val data = SdkStore.read(file, PlatformData.serializer()) ?: PlatformData()
        val key = ex.requestHeaders.getFirst(pack.authHeader)
        if ((spec.requiredScope != null || key != null) && (data.apiKey.isBlank() || key != data.apiKey)) {
            return reply(ex, 401, error("unknown API key for the ${pack.displayName} pack"))
        }
        val rel = path.removePrefix(pack.baseUrlKey)
        val records = data.records.toMutableMap()
        val parent = rel.substringBeforeLast('/')
        val id = rel.substringAfterLast('/')
        val siblings = (records[parent] as? JsonArray)?.toMutableList()
        val index = siblings?.indexOfFirst { (it as? JsonObject)?.get("id")?.jsonPrimitive?.contentOrNull == id } ?: -1
        val current = records[rel] ?: siblings?.getOrNull(index)
        fun store(value: JsonElement?) {
            if (records[rel] != null || index < 0) {
                if (value == null) records.remove(rel) else records[rel] = value
            } else {
                if (value == null) siblings!!.removeAt(index) else siblings!![index] = value
                records[parent] = JsonArray(siblings)
            }
            SdkStore.write(file, PlatformData.serializer(), data.copy(records = records))
        }
        val sent = json.parseToJsonElement(body.ifBlank { "{}" }).jsonObject
        when (method) {
            "GET" -> {
                current ?: return reply(ex, 404, error("no record at $rel"))
                val filtered = (current as? JsonArray)?.filter { row ->
                    query.all { (name, value) -> (row as? JsonObject)?.get(name)?.let { (it as? JsonPrimitive)?.contentOrNull == value } ?: true }
                }?.let(::JsonArray) ?: current
                reply(ex, 200, envelope(filtered))
            }
            "POST" -> {
                val record = JsonObject(mapOf("id" to JsonPrimitive(UUID.randomUUID().toString())) + sent)
                records[rel] = JsonArray((records[rel] as? JsonArray).orEmpty() + record)
                SdkStore.write(file, PlatformData.serializer(), data.copy(records = records))
                reply(ex, 201, envelope(record))
            }
            "PUT" -> store(sent).also { reply(ex, 200, envelope(sent)) }
            "PATCH" -> {
                val merged = JsonObject((current as? JsonObject ?: return reply(ex, 404, error("no record at $rel"))) + sent)
                store(merged)
                reply(ex, 200, envelope(merged))
            }
            "DELETE" -> {
                current ?: return reply(ex, 404, error("no record at $rel"))
                store(null)
                reply(ex, 200, envelope(current))
            }
        }
    }

    private fun templateMatches(template: String, path: String): Boolean {
        val want = template.split('/')
        val got = path.split('/')
        return want.size == got.size && want.zip(got).all { (w, g) -> (w.startsWith("{") && g.isNotEmpty()) || w == g }
    }

    // ── Admin model catalogue ────────────────────────────────────────────────

    private fun catalogue(ex: HttpExchange, method: String, modelId: String, body: String) {
        val serializer = AiGatewayModel.serializer()
        when {
            method == "GET" && modelId.isEmpty() ->
                reply(ex, 200, envelope(json.encodeToJsonElement(ListSerializer(serializer), models.values.sortedBy { it.modelId })))
            method == "POST" && modelId.isEmpty() -> {
                val model = json.decodeFromString(serializer, body)
                if (model.modelId.isBlank()) return reply(ex, 422, error("modelId is required"))
                if (model.contextWindowTokens < 0) return reply(ex, 422, error("contextWindowTokens can't be negative"))
                models[model.modelId] = model
                reply(ex, 200, envelope(json.encodeToJsonElement(serializer, model)))
            }
            method == "DELETE" && modelId.isNotEmpty() -> {
                val id = URLDecoder.decode(modelId, Charsets.UTF_8)
                val model = models[id]?.copy(enabled = false) ?: return reply(ex, 404, error("no model $id"))
                models[id] = model
                reply(ex, 200, envelope(json.encodeToJsonElement(serializer, model)))
            }
            else -> reply(ex, 404, error("no route $method"))
        }
    }

    // ── Team knowledge ───────────────────────────────────────────────────────

    @Serializable
    private data class PushBody(val businessId: String, val entities: List<KnowledgeEntity> = emptyList())

    private fun pullKnowledge(ex: HttpExchange, query: Map<String, String>) {
        val businessId = query["businessId"]?.takeIf { it.isNotBlank() } ?: return reply(ex, 400, error("businessId is required"))
        val since = query["since"]?.toLongOrNull() ?: 0L
        val rows = knowledge[businessId].orEmpty().filter { it.first > since }
        reply(ex, 200, buildJsonObject {
            put("payload", buildJsonObject {
                put("entities", json.encodeToJsonElement(ListSerializer(KnowledgeEntity.serializer()), rows.map { it.second }))
                put("nextCursor", (rows.maxOfOrNull { it.first } ?: since).toString())
            })
        }.toString())
    }

    /** Stores each pushed entity under (kind, name) in its workspace; a new one gets an id. */
    private fun pushKnowledge(ex: HttpExchange, body: String) {
        val push = json.decodeFromString(PushBody.serializer(), body)
        val rows = knowledge.getOrPut(push.businessId) { mutableListOf() }
        val stored = push.entities.map { entity ->
            val existing = rows.firstOrNull { it.second.kind == entity.kind && it.second.name == entity.name }
            val saved = entity.copy(id = existing?.second?.id ?: entity.id.ifBlank { UUID.randomUUID().toString() })
            existing?.let { rows.remove(it) }
            rows += ++knowledgeSeq to saved
            saved
        }
        reply(ex, 200, buildJsonObject {
            put("payload", json.encodeToJsonElement(ListSerializer(KnowledgeEntity.serializer()), stored))
        }.toString())
    }

    // ── Plumbing ─────────────────────────────────────────────────────────────

    private fun envelope(payload: JsonElement?): String =
        buildJsonObject { put("status", "ok"); put("message", ""); payload?.let { put("payload", it) } }.toString()

    private fun error(message: String): String =
        buildJsonObject { put("status", "error"); put("code", "error"); put("message", message) }.toString()

    private fun reply(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PASSWORD = "changeit"
        private const val COMMERCE = "/api/ai/v1/commerce/"
        val HOSTS = listOf(
            "api.commerce-gateway.example", "api.gateway.example", "api.vendor.example", "api.analytics.example", "api.platform.example",
        )
        private val ADMIN_ROLES = setOf("ADMIN", "SUPER_ADMIN", "SELDARO_ADMIN")

        private fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
