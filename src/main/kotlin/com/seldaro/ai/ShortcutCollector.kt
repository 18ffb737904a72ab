package com.seldaro.ai

import androidx.compose.runtime.MutableState
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.GlobalShortcut
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.viewmodel.AgentViewModel
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.workspace.WorkspaceState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Receives [GlobalShortcut] events and translates each into the matching
 * app action. All dependencies are passed in, so the collector works on the
 * same live objects as the main content and holds no state of its own.
 */
internal class ShortcutCollector(
    private val navigate: (SidebarItem) -> Unit,
    private val agentVm: AgentViewModel,
    private val capabilities: PlatformCapabilities,
    private val appVm: AppViewModel,
    private val shortcutScope: CoroutineScope,
    private val paletteVisible: MutableState<Boolean>,
    private val fileSystem: FileSystem,
    private val workspaceState: WorkspaceState,
) : FlowCollector<GlobalShortcut> {

    override suspend fun emit(shortcut: GlobalShortcut) {
        when (shortcut) {
            // New chat: start a fresh conversation and show the agent.
            GlobalShortcut.NewChat -> {
                agentVm.newConversation()
                navigate(SidebarItem.AGENT)
            }
            // Each press flips visibility, so the same shortcut opens and closes the palette.
            GlobalShortcut.CommandPalette -> paletteVisible.value = !paletteVisible.value
            // Open a project: pick a folder where the platform can, else
            // ask for one through the "Add project" flow.
            GlobalShortcut.OpenProject -> {
                if (!capabilities.canPickLocalDirectory) {
                    // Fallback: route to OVERVIEW, then open the "Add project" request.
                    navigate(SidebarItem.OVERVIEW)
                    appVm.requestAddProject()
                } else {
                    // The picker suspends, so it runs in shortcutScope; emit returns at once and
                    // does not wait for the user's choice.
                    shortcutScope.launch {
                        // A null result adds nothing, opens nothing and leaves the current screen
                        // as it is.
                        fileSystem.pickDirectory()?.let {
                            // The folder is added to the app before the workspace opens it and the
                            // session screen is shown.
                            appVm.addDirectory(it)
                            // The picked folder is opened as a workspace
                            // project and the user lands on its session.
                            workspaceState.openProject(it)
                            navigate(SidebarItem.AGENT_SESSION)
                        }
                    }
                }
            }
            // Go to Code: the workspace home.
            GlobalShortcut.GoToCode -> {
                navigate(SidebarItem.CODE_HOME)
            }
        }
    }
}
