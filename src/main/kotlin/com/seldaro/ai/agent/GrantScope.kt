package com.seldaro.ai.agent

/**
 * What a "Grant YOLO" grant covers.
 *
 * - [ProviderTool] — auto-approves every future call to that tool for the
 *   locked provider.
 * - [ProviderToolPath] — auto-approves only calls whose ``path`` arg starts
 *   with the captured prefix (file tools).
 * - [ProviderToolHost] — auto-approves only calls whose URL host matches
 *   (web tools).
 */
enum class GrantScope { ProviderTool, ProviderToolPath, ProviderToolHost }
