/*
 * Sides a ClassAVerdict can name as the intended winner, including UNDECIDED.
 */
package com.seldaro.ai.agent

enum class ClassASide { AGENT, MCP, UNDECIDED }
