/*
 * Builds the main agent chat screen from the AgentViewModel's state flows. User actions go back to
 * the view model: send, stop, approve or deny, switch provider, model or session. Input text,
 * pending image attachments, the open menu and the hand-off dialog live in local remembered state.
 * Images from the picker or from a file drop pass through one shared attach function. A
 * snapshot-flow collector keeps the list pinned to the newest message or stream text until the
 * user scrolls away.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ai.ImageContent
import com.seldaro.ai.mcp.HandoffMinted
import com.seldaro.ai.mcp.HandoffPackager
import com.seldaro.ai.mcp.HandoffRegistry
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageImage
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.platform.PickedImage
import com.seldaro.ai.platform.externalFileDropTarget
import com.seldaro.ai.platform.imagePickerSupported
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.MessageBubble
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StickToBottomCollector
import com.seldaro.ai.ui.components.StickToBottomFilterFlow
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.AgentViewModel
import kotlin.io.encoding.Base64
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.mp.KoinPlatform

/**
 * The agent chat: past sessions on the left (with [showSessions]; the workspace's narrow side
 * panel leaves them out), the conversation with its streaming reply, tool
 * approvals and errors in the middle, and the input with attached images below. Enter sends,
 * Shift+Enter breaks the line; images come from the picker or are dropped on the screen.
 */
@Composable
fun AgentChatScreen(vm: AgentViewModel = koinInject(), showSessions: Boolean = true) {
    // Each view-model flow is collected as Compose state, so any emission recomposes the screen.
    val messages by vm.messages.collectAsState()
    val isProcessing by vm.isProcessing.collectAsState()
    val streamText by vm.currentStreamText.collectAsState()
    val pendingApproval by vm.pendingApproval.collectAsState()
    val agentError by vm.agentError.collectAsState()
    val bannerError by vm.bannerError.collectAsState()
    val sessions by vm.sessions.collectAsState()
    val activeSessionId by vm.activeSessionId.collectAsState()
    val currentProvider by vm.currentProvider.collectAsState()
    val selectedModel by vm.selectedModel.collectAsState()
    val models by vm.availableModels.collectAsState()
    val scope = rememberCoroutineScope()
    // Built again only when a different view model is passed in.
    val imageLoader = remember(vm) { AgentChatScreenImageLoader(vm) }
    // The registry is looked up as optional. When none is registered, the Hand off button is left
    // out.
    val handoffRegistry = remember { KoinPlatform.getKoin().getOrNull<HandoffRegistry>() }

    var input by remember { mutableStateOf("") }
    var attached by remember { mutableStateOf<List<MessageImage>>(emptyList()) }
    // Holds the minted hand-off and its pack while the dialog is open. Setting it back to null
    // closes the dialog.
    var handoff by remember { mutableStateOf<Pair<HandoffMinted, HandoffPackager.Packed>?>(null) }
    var modelMenu by remember { mutableStateOf(false) }
    // Turns a picked image into a pending attachment with Base64 data and the raw byte count.
    // Attachments add up across picks. A null pick, such as a cancelled picker, changes nothing.
    val attachPicked: suspend (PickedImage?) -> Unit = { picked ->
        if (picked != null) {
            val encoded = Base64.encode(picked.bytes)
            attached = attached + MessageImage(
                mediaType = picked.mediaType,
                base64 = encoded,
                byteSize = picked.bytes.size.toLong(),
            )
        }
    }
    // Only attachments that carry Base64 data are sent. The input and attachments are cleared as
    // soon as the message goes to the view model.
    val send: (String) -> Unit = { text ->
        val images = attached.mapNotNull { img -> img.base64?.let { ImageContent(img.mediaType, it) } }
        vm.sendMessage(text, images)
        input = ""
        attached = emptyList()
    }

    // Checks the provider once per view model, when the screen first composes.
    LaunchedEffect(vm) { vm.checkCurrentProvider() }

    // Follows the conversation while the user is at its end; scrolling up stops following.
    val listState = rememberLazyListState()
    // Starts as true so a newly opened chat follows its newest message. The collector below reads
    // and updates this flag from scroll activity.
    val stickToBottom = remember { mutableStateOf(true) }
    LaunchedEffect(listState) {
        StickToBottomFilterFlow(snapshotFlow { listState.isScrollInProgress })
            .collect(StickToBottomCollector(listState, stickToBottom))
    }
    // Counts the live streaming bubble as one extra item. For example, 5 messages plus stream text
    // gives 6, and the list scrolls to index 5.
    val itemCount = messages.size + if (isProcessing && streamText.isNotEmpty()) 1 else 0
    // Also keyed on the stream length, so every streamed chunk scrolls again while the list
    // follows the end.
    LaunchedEffect(itemCount, streamText.length) {
        if (stickToBottom.value && itemCount > 0) listState.scrollToItem(itemCount - 1)
    }

    Row(
        Modifier.fillMaxSize().externalFileDropTarget(enabled = imagePickerSupported()) { paths ->
            scope.launch { attachImagesFromPaths(paths, attachPicked) }
        },
    ) {
        // Sorted again on every recomposition with CreatedAtDescendingComparator. The sort works
        // on a copy and leaves the view model's list unchanged.
        if (showSessions) SessionList(
            sessions = sessions.sortedWith(CreatedAtDescendingComparator()),
            activeId = activeSessionId,
            onNew = { vm.newConversation() },
            onOpen = vm::switchToSession,
            onDelete = vm::deleteSession,
            modifier = Modifier.width(220.dp).fillMaxHeight(),
        )
        // Weight(1f) gives the chat column all the width not taken by the 220dp session list.
        Column(Modifier.weight(1f).fillMaxHeight().padding(AiSpacing.lg), verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
            PageHeader(
                title = "Chat",
                subtitle = currentProvider?.let { p -> "${p.name} · ${selectedModel.ifBlank { "no model" }}" },
                actions = {
                    Box {
                        // Asks the view model to refresh the model list before opening the menu,
                        // so the list can update while the menu is open.
                        GhostButton(text = "Model", onClick = { vm.refreshModels(); modelMenu = true })
                        DropdownMenu(expanded = modelMenu, onDismissRequest = { modelMenu = false }) {
                            // Picking a provider keeps the menu open so a model can be chosen
                            // next. Picking a model closes it.
                            vm.providers.forEach { p ->
                                DropdownMenuItem(
                                    text = { Text(p.name, style = AiTheme.type.bodyStrong) },
                                    onClick = { vm.switchProvider(p.identifier) },
                                )
                            }
                            if (models.isNotEmpty()) HorizontalDivider()
                            models.forEach { m ->
                                DropdownMenuItem(
                                    text = { Text(m.displayName ?: m.name) },
                                    onClick = { vm.selectModel(m.id); modelMenu = false },
                                )
                            }
                        }
                    }
                    if (handoffRegistry != null) {
                        // Enabled only once the chat has messages. Minting records the client
                        // name, the selected model or "unknown", and the pack's summary, then
                        // opens the dialog.
                        GhostButton(
                            text = "Hand off",
                            leadingIcon = Icons.Filled.Share,
                            enabled = messages.isNotEmpty(),
                            onClick = {
                                val packed = vm.buildHandoffPack()
                                val minted = handoffRegistry.mint(HANDOFF_CLIENT, selectedModel.ifBlank { "unknown" }, packed.summary)
                                handoff = minted to packed
                            },
                        )
                    }
                    SecondaryButton(text = "New chat", leadingIcon = Icons.Filled.Add, onClick = { vm.newConversation() })
                },
            )
            (bannerError ?: agentError)?.let { ErrorBanner(message = it) }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The hint sits behind the list and shows only when the chat is empty and no reply
                // is being generated.
                if (messages.isEmpty() && !isProcessing) {
                    Text(
                        "Ask about your code, or drop an image here.",
                        style = AiTheme.type.body,
                        color = AiTheme.colors.textTertiary,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
                LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                    // Keying items by message id lets the list keep each item's state and position
                    // stable as messages arrive.
                    items(messages, key = { it.id }) { AgentMessageBubble(it, imageLoader) }
                    if (isProcessing && streamText.isNotEmpty()) {
                        // The in-progress reply is shown as a temporary assistant message under a
                        // fixed key. It appears only while processing and once some stream text
                        // exists.
                        item(key = "streaming") {
                            MessageBubble(AgentMessage(id = "streaming", role = MessageRole.ASSISTANT, content = streamText))
                        }
                    }
                }
            }
            // Shown while a tool call waits for the user. Each argument is capped at three lines,
            // and sending stays disabled until the user approves or denies.
            pendingApproval?.let { approval ->
                PanelCard(Modifier.fillMaxWidth(), title = "Allow ${approval.toolName}?") {
                    approval.arguments.forEach { (k, v) ->
                        Text("$k: $v", style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), modifier = Modifier.padding(top = AiSpacing.sm)) {
                        PrimaryButton(text = "Approve", onClick = vm::approveToolCall)
                        SecondaryButton(text = "Deny", onClick = vm::denyToolCall)
                    }
                }
            }
            // Remove drops all pending attachments at once. There is no way to remove a single
            // one.
            if (attached.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                    Text("${attached.size} image(s) attached", style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                    GhostButton(text = "Remove", leadingIcon = Icons.Filled.Close, onClick = { attached = emptyList() })
                }
            }
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                // Rebuilt on every recomposition so the handler sees the current input,
                // attachments and approval state. Image paste is turned off here.
                val keyHandler = AgentChatInputKeyHandler(
                    value = input,
                    attachedImages = attached,
                    canSendNow = pendingApproval == null,
                    isProcessing = isProcessing,
                    send = send,
                    canPasteImages = false,
                    onPasteImage = { false },
                )
                if (imagePickerSupported()) {
                    IconButton(onClick = { scope.launch { pickAndAttachImage(attachPicked) } }) {
                        Icon(Icons.Filled.AttachFile, contentDescription = "Attach image", tint = AiTheme.colors.textSecondary)
                    }
                }
                // The field grows with its text from 48dp up to 200dp, then scrolls. Key events
                // reach the handler before the field, so Enter can send instead of adding a line.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    placeholder = { Text("Message the agent (Enter to send, Shift+Enter for a new line)") },
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp, max = 200.dp).onPreviewKeyEvent(keyHandler),
                )
                // While a reply is running, Stop replaces Send, so a new message cannot be sent
                // until processing ends.
                if (isProcessing) {
                    SecondaryButton(text = "Stop", leadingIcon = Icons.Filled.Stop, onClick = vm::stopProcessing)
                } else {
                    PrimaryButton(
                        text = "Send",
                        leadingIcon = Icons.AutoMirrored.Filled.Send,
                        enabled = (input.isNotBlank() || attached.isNotEmpty()) && pendingApproval == null,
                        onClick = { send(input.trim()) },
                    )
                }
            }
        }
    }
    // The dialog is drawn after the main layout. Dismissing it clears the held hand-off.
    handoff?.let { (minted, packed) ->
        AgentHandoffDialog(minted = minted, packed = packed, onDismiss = { handoff = null })
    }
}

/**
 * Shows the left-hand session list: a New chat button above a scrolling list of sessions. The
 * active session is highlighted. Clicking a row opens that session, and its close icon deletes it
 * with no confirmation step.
 */
@Composable
private fun SessionList(
    sessions: List<com.seldaro.ai.viewmodel.ConversationSession>,
    activeId: String?,
    onNew: () -> Unit,
    onOpen: (String) -> Unit,
    onDelete: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.background(AiTheme.colors.panelAlt).padding(AiSpacing.sm)) {
        GhostButton(text = "New chat", leadingIcon = Icons.Filled.Add, onClick = onNew, modifier = Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f)) {
            items(sessions, key = { it.id }) { s ->
                val active = s.id == activeId
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (active) AiTheme.colors.hover else AiTheme.colors.panelAlt)
                        .clickable { onOpen(s.id) }
                        .padding(horizontal = AiSpacing.sm, vertical = AiSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        s.title.ifBlank { "New Chat" },
                        style = AiTheme.type.body,
                        color = if (active) AiTheme.colors.textPrimary else AiTheme.colors.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = { onDelete(s.id) }) {
                        Icon(Icons.Filled.Close, contentDescription = "Delete chat", tint = AiTheme.colors.textTertiary)
                    }
                }
            }
        }
    }
}

/** The client name a hand-off from this chat is minted under. */
private const val HANDOFF_CLIENT = "desktop-chat"
