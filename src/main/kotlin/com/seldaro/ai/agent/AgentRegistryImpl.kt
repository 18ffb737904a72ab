package com.seldaro.ai.agent

import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds the built-in agents plus any user agents loaded from JSON files in a
 * directory, keyed by agent id.
 */
class AgentRegistryImpl : AgentRegistry {

    /**
     * Every change assigns a new list, so collectors of `agents` see each update.
     */
    private val _agents = MutableStateFlow(builtinAgents())
    override val agents: StateFlow<List<AgentDefinition>> = _agents.asStateFlow()

    /**
     * Extra keys such as `_provenance` in user files do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // Remember where the user agent files came from so reload() can replay.
    private var lastAgentsDir: String? = null
    private var lastFileSystem: FileSystem? = null

    override fun list(): List<AgentDefinition> = _agents.value

    override fun get(id: String): AgentDefinition? =
        _agents.value.firstOrNull { it.id == id }

    override fun register(definition: AgentDefinition) {
        // Replace any existing agent with the same id so user definitions can
        // override built-ins.
        _agents.value = _agents.value.filterNot { it.id == definition.id } + definition
    }

    override suspend fun loadUserAgents(agentsDir: String, fileSystem: FileSystem) {
        // These are stored before listing, so reload() retries this directory even when it was
        // missing this time.
        lastAgentsDir = agentsDir
        lastFileSystem = fileSystem

        val entries = try {
            fileSystem.listDirectory(agentsDir)
        } catch (e: Exception) {
            // Missing directory is normal (no user agents defined) — not an error.
            Logger.i("AgentRegistry", "No user agents directory at $agentsDir (${e.message})")
            return
        }

        for (file in entries) {
            if (file.isDirectory || !file.name.endsWith(".json")) continue
            val raw = try {
                fileSystem.readFile(file.path)
            } catch (e: Exception) {
                Logger.e("AgentRegistry", "Skipping unreadable agent file ${file.path}: ${e.message}")
                continue
            } ?: continue

            val definition = try {
                json.decodeFromString(AgentDefinition.serializer(), raw)
            } catch (e: Exception) {
                Logger.e("AgentRegistry", "Skipping malformed agent file ${file.path}: ${e.message}")
                continue
            }

            // An agent needs a non-blank id, displayName and systemPrompt to
            // be usable.
            if (definition.id.isBlank() || definition.displayName.isBlank() || definition.systemPrompt.isBlank()) {
                Logger.e("AgentRegistry", "Skipping agent file ${file.path}: id/displayName/systemPrompt must be non-blank")
                continue
            }

            // `builtin` is forced to false whatever the file says. A later file with the same id
            // replaces an earlier one, and the replaced entry moves to the end of the list.
            register(definition.copy(isBuiltin = false, installedFrom = provenanceSource(raw)))
        }
    }

    /**
     * Reads `_provenance.source` from the raw JSON body of an agent file.
     * Returns null when it is absent or the body cannot be parsed.
     */
    private fun provenanceSource(raw: String): String? {
        return try {
            val obj = json.parseToJsonElement(raw) as? JsonObject ?: return null
            val prov = obj["_provenance"] as? JsonObject ?: return null
            // A `source` that is an object or array makes `jsonPrimitive` throw, which the catch
            // below turns into null.
            prov["source"]?.jsonPrimitive?.content
        } catch (e: Exception) {
            Logger.i("AgentRegistry", "No readable _provenance on agent file: ${e.message}")
            null
        }
    }

    override suspend fun reload() {
        // Reset to built-ins first so deleted files actually disappear instead
        // of lingering as loaded user definitions.
        _agents.value = builtinAgents()
        // Before any loadUserAgents() call, reload() leaves only the built-ins.
        val dir = lastAgentsDir ?: return
        val fs = lastFileSystem ?: return
        loadUserAgents(dir, fs)
    }
}
