/*
 * Defines a log tag string visible only inside this file.
 */
package com.seldaro.ai.agent

private const val TAG = "AgentRunStore"
