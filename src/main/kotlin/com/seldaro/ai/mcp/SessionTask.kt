/*
 * Plain record of one session task; completedAt stays null unless given.
 */
package com.seldaro.ai.mcp

data class SessionTask(val id: String, val description: String, val status: String, val createdAt: Long, val completedAt: Long? = null)
