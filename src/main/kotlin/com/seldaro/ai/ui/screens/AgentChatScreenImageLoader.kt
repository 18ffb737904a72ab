package com.seldaro.ai.ui.screens

import com.seldaro.ai.model.MessageImage
import com.seldaro.ai.ui.components.MessageImageLoader
import com.seldaro.ai.viewmodel.AgentViewModel

/**
 * Loads message image payloads through the view model.
 */
class AgentChatScreenImageLoader(
    private val vm: AgentViewModel,
) : MessageImageLoader {
    /**
     * A null from the view model goes straight back to the caller.
     */
    override suspend fun load(image: MessageImage): String? = vm.loadImagePayload(image)
}
