package com.seldaro.ai.agent

import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.ai.TokenEstimator

/**
 * Tool-context budgeting.
 *
 * The tool block is capped at [PERCENT_OF_WINDOW] percent of the active
 * model's context window ([ModelRegistry]). Unknown models fall back to 200k.
 * [CORE_TOOL_ORDER] lists the core tools in rank order.
 */
object ToolBudget {
  /** Max % of the model context window reserved for tool metadata. */
  const val PERCENT_OF_WINDOW: Int = 6

  val CORE_TOOL_ORDER: List<String> = listOf(
    "ground_task", "seldaro_context",
    "read_file", "search_code", "get_file", "list_files", "search_symbols", "get_symbol_context",
    "edit_file", "write_file", "run_command"
  )
  /**
   * Maps each name to its position; a duplicated name would keep its later index.
   */
  private val coreRank = CORE_TOOL_ORDER.withIndex().associate { (i, n) -> n to i }

  /** Context window of [modelId] from [ModelRegistry]; 200k when blank or unknown. */
  fun windowTokensFor(modelId: String?): Int {
    if (modelId.isNullOrBlank()) return 200_000
    return ModelRegistry.get(modelId)?.contextWindowTokens ?: 200_000
  }

  /**
   * Zero or negative windows fall outside 1..7_999 and therefore get FULL.
   */
  fun profileForWindow(windowTokens: Int): ToolProfile =
    if (windowTokens in 1..7_999) ToolProfile.COMPACT else ToolProfile.FULL

  fun profileForModel(modelId: String?): ToolProfile = profileForWindow(windowTokensFor(modelId))

  fun maxToolTokensForWindow(windowTokens: Int): Int {
    // Non-positive windows fall back to 200k, matching windowTokensFor.
    val window = if (windowTokens > 0) windowTokens else 200_000
    // Multiplies in Long so large windows cannot overflow Int, e.g. 200_000 * 6 / 100 = 12_000;
    // the floor of 1 keeps the budget positive for tiny windows.
    return ((window.toLong() * PERCENT_OF_WINDOW) / 100L).toInt().coerceAtLeast(1)
  }

  fun maxToolTokensForModel(modelId: String?): Int =
    maxToolTokensForWindow(windowTokensFor(modelId))

  /** Estimated token cost of a tool's name, description and input schema. */
  fun estimateTokens(tool: CanonicalTool): Int =
    TokenEstimator.estimate("${tool.name}\n${tool.description}\n${tool.inputSchema}")

  /**
   * Non-core tools rank Int.MAX_VALUE, so they sort after every core tool.
   */
  internal fun rankOf(name: String): Int = coreRank[name] ?: Int.MAX_VALUE
  internal fun isCore(name: String): Boolean = name in coreRank
}
