package com.seldaro.ai.mcp

import com.seldaro.ai.packs.PackToolHost
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Acts as both the ToolDispatcher and a PackToolHost. Collaborators that default to null are
 * optional, so a dispatcher can be built with only the five required repositories and analyzers.
 */
class ToolDispatcherImpl(
    private val projectsRepo: ProjectsRepository,
    private val indexingRepo: IndexingRepository,
    private val astParser: AstParser,
    private val structuredAnalyzer: StructuredAnalyzer,
    private val referenceResolver: ReferenceResolver,
    private val gitAnalyzer: GitAnalyzer? = null,
    private val embeddingEngine: EmbeddingEngine? = null,
    private val sessionContextRepo: SessionContextRepository? = null,
    private val projectContextRepo: ProjectContextRepository? = null,
    private val globalContextRepo: GlobalContextRepository? = null,
    private val packToolHost: PackToolHost? = null,
) : ToolDispatcher, PackToolHost {

    // Maps a 'directory' param to a project id, by exact name first, then by a name contained in it
    private suspend fun resolveProjectId(directory: String): Result<String> {
        // Exact lookup comes first, so a project named exactly as the directory wins over an
        // earlier-listed project whose name is only contained in it. For example, "core-api" finds
        // "core-api" here rather than "core".
        val project = projectsRepo.getProjectByName(directory)
        return if (project != null) Result.Success(project.id)
        else {
            // getOrElse returns the listing's own error from resolveProjectId. A failed listing is
            // therefore never reported as ProjectNotFound.
            val all = projectsRepo.getAllProjects().getOrElse { return Result.Error(it) }
            // Containment runs one way: the directory must contain the project name, so
            // "/work/billing-api/src" resolves to a project named "billing-api". Matching ignores
            // case, and the first matching project in list order wins.
            val match = all.firstOrNull { directory.contains(it.name, ignoreCase = true) }
            if (match != null) Result.Success(match.id)
            else Result.Error(CortexError.ProjectNotFound(directory))
        }
    }

    // --- Dependency Analysis Tools ---

    private fun JsonObjectBuilder.dependencyFileSchema() {
        put("type", "string")
        put("description", "File path to analyze dependencies for")
    }

    /**
     * The "(default: both)" text is only a description. The schema sets no default, so an omitted
     * direction must be handled wherever the arguments are read.
     */
    private fun JsonObjectBuilder.dependencyDirectionSchema() {
        put("type", "string")
        put("description", "'imports', 'imported_by', or 'both' (default: both)")
    }

    private fun JsonObjectBuilder.dependencyParamsSchema() {
        putJsonObject("file") { dependencyFileSchema() }
        putJsonObject("direction") { dependencyDirectionSchema() }
    }

    /**
     * Only "file" is required, so callers may omit "direction".
     */
    private fun JsonArrayBuilder.dependencyRequiredList() {
        add("file")
    }

    private fun JsonObjectBuilder.inheritanceSymbolSchema() {
        put("type", "string")
        put("description", "Type name to analyze inheritance for")
    }

    private fun JsonObjectBuilder.inheritanceDirectionSchema() {
        put("type", "string")
        put("description", "'parents', 'children', or 'both' (default: both)")
    }

    private fun JsonObjectBuilder.inheritanceParamsSchema() {
        putJsonObject("symbol") { inheritanceSymbolSchema() }
        putJsonObject("direction") { inheritanceDirectionSchema() }
    }

    private fun JsonArrayBuilder.inheritanceRequiredList() {
        add("symbol")
    }

    private fun JsonObjectBuilder.metricsFileSchema() {
        put("type", "string")
        put("description", "File path to get metrics for. Omit for project summary.")
    }

    private fun JsonObjectBuilder.metricsDirectorySchema() {
        put("type", "string")
        put("description", "Filter by directory name")
    }

    /**
     * This schema has no required list. Both fields are optional, and the description says an
     * absent file means a project summary.
     */
    private fun JsonObjectBuilder.metricsParamsSchema() {
        putJsonObject("file") { metricsFileSchema() }
        putJsonObject("directory") { metricsDirectorySchema() }
    }

    private fun JsonObjectBuilder.searchDirectorySchema() {
        put("type", "string")
        put("description", "Filter by directory name")
    }

    /**
     * The 50 here is text shown to the client. Nothing in the schema enforces it or caps larger
     * values.
     */
    private fun JsonObjectBuilder.searchLimitSchema() {
        put("type", "integer")
        put("description", "Max results (default: 50)")
    }

    private fun JsonObjectBuilder.searchParamsSchema() {
        putJsonObject("directory") { searchDirectorySchema() }
        putJsonObject("limit") { searchLimitSchema() }
    }

    private fun JsonObjectBuilder.thresholdSchema() {
        put("type", "integer")
        put("description", "Min complexity threshold (default: 10)")
    }

    private fun JsonObjectBuilder.thresholdLimitSchema() {
        put("type", "integer")
        put("description", "Max results (default: 20)")
    }

    /**
     * Like limit, the threshold default of 10 is stated only in the description.
     */
    private fun JsonObjectBuilder.thresholdParamsSchema() {
        putJsonObject("threshold") { thresholdSchema() }
        putJsonObject("limit") { thresholdLimitSchema() }
    }

    private fun JsonObjectBuilder.impactSymbolSchema() {
        put("type", "string")
        put("description", "Symbol name to analyze impact for")
    }

    private fun JsonObjectBuilder.impactParamsSchema() {
        putJsonObject("symbol") { impactSymbolSchema() }
    }

    private fun JsonArrayBuilder.impactRequiredList() {
        add("symbol")
    }

    private fun JsonObjectBuilder.graphDirectorySchema() {
        put("type", "string")
        put("description", "Directory name to get dependency graph for")
    }

    private fun JsonObjectBuilder.graphFileSchema() {
        put("type", "string")
        put("description", "File path to get dependencies for")
    }

    /**
     * Both "directory" and "file" are optional, and no required list is paired with this schema.
     */
    private fun JsonObjectBuilder.graphParamsSchema() {
        putJsonObject("directory") { graphDirectorySchema() }
        putJsonObject("file") { graphFileSchema() }
    }

    private fun JsonObjectBuilder.filterDirectorySchema() {
        put("type", "string")
        put("description", "Filter by directory name")
    }

    private fun JsonObjectBuilder.filterParamsSchema() {
        putJsonObject("directory") { filterDirectorySchema() }
    }

    private fun JsonObjectBuilder.fileOrDirFileSchema() {
        put("type", "string")
        put("description", "Relative or full file path")
    }

    private fun JsonObjectBuilder.projectDirectorySchema() {
        put("type", "string")
        put("description", "Project directory name")
    }

    private fun JsonObjectBuilder.fileDirParamsSchema() {
        putJsonObject("file") { fileOrDirFileSchema() }
        putJsonObject("directory") { projectDirectorySchema() }
    }

    private fun JsonArrayBuilder.fileRequiredList() {
        add("file")
    }

    // --- History Tools ---

    private fun JsonObjectBuilder.historyFileSchema() {
        put("type", "string")
        put("description", "Optional file path to get history for a specific file")
    }

    private fun JsonObjectBuilder.historyDirectorySchema() {
        put("type", "string")
        put("description", "Project directory name")
    }

    private fun JsonObjectBuilder.historyModeSchema() {
        put("type", "string")
        put("description", "Mode: 'commits' (default), 'contributors', 'hotspots'")
    }

    private fun JsonObjectBuilder.historyLimitSchema() {
        put("type", "integer")
        put("description", "Max results to return (default 20)")
    }

    /**
     * Every history field is optional. Mode is a free string, so values outside 'commits',
     * 'contributors' and 'hotspots' are not rejected by the schema.
     */
    private fun JsonObjectBuilder.historyParamsSchema() {
        putJsonObject("file") { historyFileSchema() }
        putJsonObject("directory") { historyDirectorySchema() }
        putJsonObject("mode") { historyModeSchema() }
        putJsonObject("limit") { historyLimitSchema() }
    }

    // --- Context Tools ---

    private fun JsonObjectBuilder.scopeSchema() {
        put("type", "string")
        put("description", "SESSION (this conversation), PROJECT (this codebase), GLOBAL (cross-project)")
    }

    private fun JsonObjectBuilder.categorySchema() {
        put("type", "string")
        put("description", "DECISION, FINDING, ARCHITECTURE, BUG, TASK, or NOTE")
    }

    private fun JsonObjectBuilder.contentSchema() {
        put("type", "string")
        put("description", "The context to store")
    }

    private fun JsonObjectBuilder.tagItemSchema() {
        put("type", "string")
    }

    private fun JsonObjectBuilder.tagsSchema() {
        // Tags are an array of strings. Tags are left out of storeRequiredList, so they may be
        // omitted.
        put("type", "array")
        putJsonObject("items") { tagItemSchema() }
    }

    private fun JsonObjectBuilder.storeParamsSchema() {
        putJsonObject("scope") { scopeSchema() }
        putJsonObject("category") { categorySchema() }
        putJsonObject("content") { contentSchema() }
        putJsonObject("tags") { tagsSchema() }
    }

    /**
     * Scope, category and content must all be present for a store call. The allowed values of
     * scope and category appear only in their descriptions, not as an enum.
     */
    private fun JsonArrayBuilder.storeRequiredList() {
        add("scope")
        add("category")
        add("content")
    }

    private fun JsonObjectBuilder.querySchema() {
        put("type", "string")
        put("description", "Search query")
    }

    /**
     * Search filters use the same scope and category names as storing. Changing one list without
     * the other would make stored entries unfilterable.
     */
    private fun JsonObjectBuilder.searchScopeSchema() {
        put("type", "string")
        put("description", "Filter: SESSION, PROJECT, or GLOBAL")
    }

    private fun JsonObjectBuilder.searchCategorySchema() {
        put("type", "string")
        put("description", "Filter: DECISION, FINDING, ARCHITECTURE, BUG, TASK, NOTE")
    }

}
