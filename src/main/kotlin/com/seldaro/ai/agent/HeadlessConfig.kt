package com.seldaro.ai.agent

/**
 * Configuration for a headless agent run.
 */
data class HeadlessConfig(
    /** The user prompt. When null, [promptFile] supplies it. */
    val prompt: String?,
    val promptFile: String?,

    /** Codebase path to work on. */
    val repo: String,

    /** Model id to run the agent with (e.g. "gpt-4o"). */
    val model: String,

    /** Optional provider id. */
    val provider: String? = null,

    /** Local directory where the run's output is written. */
    val outputDir: String,

    /** Auto-approve edits/commands. */
    val autoApprove: Boolean = false,

    /** Hard cap on agent tool calls. */
    val maxToolCalls: Int = 50,

    /** Maximum number of repair attempts. */
    val maxRepairAttempts: Int = 2,

    /** Optional agent id to delegate the task to. */
    val agent: String? = null,

    /** Minutes to wait for the index build. */
    val indexTimeoutMinutes: Int = 10,
)
