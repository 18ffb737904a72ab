/*
 * Wraps the name of one argument reported as an issue.
 */
package com.seldaro.ai.agent

data class ArgIssue(val arg: String)
