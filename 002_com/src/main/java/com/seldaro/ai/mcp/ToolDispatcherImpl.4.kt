package com.seldaro.ai.mcp

import com.seldaro.ai.agent.AgentTool
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.packs.PackToolHost
import com.seldaro.ai.platform.FileSystem

import kotlinx.serialization.json.JsonObject

class ToolDispatcherImpl(
    internal val repository: AppDataRepository,
    // Platform file system for the file-writing tools; null where file access is unsupported.
    private val fileSystem: FileSystem?,
) : ToolDispatcher, PackToolHost {

    /**
     * Unknown names come back as an error result rather than an exception.
     */
    internal suspend fun dispatchTool(name: String, arguments: JsonObject?): ToolCallResult {
        // Built-in names are matched first, so a pack tool registered under one of these names is
        // never reached.
        return when (name) {
            "store_context" -> handleStoreContext(arguments)
            "get_context" -> handleGetContext(arguments)
            "web_search" -> handleWebSearch(arguments)
            "page_fetch" -> handlePageFetch(arguments)
            "get_metrics" -> handleGetMetrics(arguments)
            "get_session_summary" -> handleGetSessionSummary()

            // File system tools
            "list_files" -> handleListFiles(arguments)
            "get_file" -> handleGetFile(arguments)
            "search_code" -> handleSearchCode(arguments)

            "create_entity" -> handleCreateEntity(arguments)
            "task" -> handleTask(arguments)

            // Knowledge graph / AST tools
            "get_project_overview" -> handleGetProjectOverview()
            "search_symbols" -> handleSearchSymbols(arguments)
            "get_file_structure" -> handleGetFileStructure(arguments)
            "get_symbol_usages" -> handleGetSymbolUsages(arguments)
            "get_dependency_graph" -> handleGetDependencyGraph(arguments)
            "relate_entities" -> handleRelateEntities(arguments)
            "get_imports" -> handleGetImports(arguments)

            "semantic_search" -> handleSemanticSearch(arguments)
            "get_chunk" -> handleGetChunk(arguments)

            "edit_file" -> {
                // This return leaves dispatchTool at once, so no tool is built when there is no
                // file system.
                val fs = fileSystem ?: return errorResult("Error: file system not available on this platform")
                // A new tool is built on each call. The directory lambda queries the repository
                // each time it is invoked, not when the tool is built.
                val tool = AgentTool.EditFile(
                    fs,
                    { repository.fetchAllDirectories().map { it.path } },
                    mcpStagingInterceptor(),
                )
                // Null arguments become an empty object, so the tool's own checks report any
                // missing fields instead of failing on null.
                val result = tool.execute(arguments ?: JsonObject(emptyMap()))
                // The tool reports failure only through its text, so an error result is produced
                // only when the text starts with exactly "Error:".
                if (result.startsWith("Error:")) errorResult(result) else textResult(result)
            }
            "analyze_impact" -> handleAnalyzeImpact(arguments)
            "write_file" -> {
                // Returns from dispatchTool early, as for edit_file.
                val fs = fileSystem ?: return errorResult("Error: file system not available on this platform")
                val tool = AgentTool.WriteFile(fs,
                    { repository.fetchAllDirectories().map { it.path } },
                    mcpStagingInterceptor())
                val result = tool.execute(arguments ?: JsonObject(emptyMap()))
                // Uses the same "Error:" prefix check as edit_file.
                if (result.startsWith("Error:")) errorResult(result) else textResult(result)
            }
            "format_file" -> handleFormatFile(arguments)
            "search_definitions" -> handleSearchDefinitions(arguments)
            "analyze_dependencies" -> handleAnalyzeDependencies(arguments)
            "analyze_inheritance" -> handleAnalyzeInheritance(arguments)
            "get_symbol_context" -> handleGetSymbolContext(arguments)
            "recall_conversation" -> handleRecallConversation(arguments)

            "run_tests" -> handleRunTests(arguments)

            "task_plan" -> handleTaskPlan(arguments)
            "update_context" -> handleUpdateContext(arguments)

            // Multi-agent handoff
            "handoff_mint" -> handleHandoffMint(arguments)
            "handoff_claim" -> handleHandoffClaim(arguments)

            "kg_record_decision" -> handleKgRecordDecision(arguments)
            // Recall of recorded decisions, scoped to a code-file path.
            "recall_decisions_for_file" -> handleRecallDecisionsForFile(arguments)
            "get_call_graph" -> handleGetCallGraph(arguments)

            // Code quality + git + reference tools
            "find_dead_code" -> handleFindDeadCode(arguments)
            "find_complex_files" -> handleFindComplexFiles(arguments)
            "find_references" -> handleFindReferences(arguments)
            "get_all_metrics" -> handleGetAllMetrics(arguments)
            "git_history" -> handleGitHistory(arguments)
            "git_blame" -> handleGitBlame(arguments)

            "seldaro_context" -> handleSeldaroContext(arguments)

            "search_context" -> handleSearchContext(arguments)

            // Other names go to the pack tools; names no pack handles get an error result.
            else -> dispatchPackTool(name, arguments)
                ?: ToolCallResult(
                    content = listOf(ToolContent(text = "Unknown tool: $name")),
                    isError = true,
                )
        }
    }

}
