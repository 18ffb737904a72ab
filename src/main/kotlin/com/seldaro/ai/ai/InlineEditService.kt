package com.seldaro.ai.ai

/**
 * The inline-edit service the app container holds for the agent session view model. No member
 * of it is called yet; it takes nothing to build.
 */
class InlineEditService
