/*
 * Renders the lazy-list row at a given index by taking that client status from list and passing
 * ClientCard whether the client's id is in the busy set and whether bearer is non-blank.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.seldaro.ai.integrations.AIClient
import com.seldaro.ai.integrations.AIClientStatus

internal class IntegrationsScreenItemContent(
    private val list: List<AIClientStatus>,
    private val busy: MutableState<Set<String>>,
    private val bearer: String?,
    private val onAdd: (AIClient) -> Unit,
) {
  val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
    val status: AIClientStatus = list[index]
    ClientCard(status, busy.value.contains(status.client.id),
        !bearer.isNullOrBlank(), remember(onAdd, status) {
      { onAdd(status.client) }
    })
  }
}
