/*
 * Always yields PackScope.AllProjects, suspending never and reading no state.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.mcp.PackScope

internal suspend fun groundTaskScope(): PackScope = PackScope.AllProjects
