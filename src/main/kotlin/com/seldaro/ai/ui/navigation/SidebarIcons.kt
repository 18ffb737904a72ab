/*
 * Picks the Material vector drawn for each sidebar item. The `when` is an expression over the enum
 * with no `else` branch, so the compiler rejects a new `SidebarItem` until it gets a branch here.
 * Branch order has no effect on the result, since each branch matches exactly one constant. The
 * item's own `icon` string is never read, and the vector chosen here often differs from it, so
 * changing that string alone does not change what is drawn.
 */
package com.seldaro.ai.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DeviceHub
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.ui.graphics.vector.ImageVector

/** Maps a logical [SidebarItem] to a Material vector. */
public fun SidebarItem.iconVector(): ImageVector = when (this) {
    // Shares the Code vector with CODE_BROWSER, so the icon alone cannot tell these two items
    // apart.
    SidebarItem.CODE_HOME -> Icons.Default.Code
    SidebarItem.DASHBOARD -> Icons.Default.Dashboard
    // OVERVIEW is the item labelled "Projects", which is why it gets a folder glyph.
    SidebarItem.OVERVIEW -> Icons.Default.FolderOpen
    SidebarItem.SEARCH -> Icons.Default.Search
    // AutoMirrored vectors flip horizontally in right-to-left layouts. The other Filled icons here
    // do not flip. The item's `icon` string is "functions", but that name is not used here.
    SidebarItem.SYMBOLS -> Icons.AutoMirrored.Filled.FormatListBulleted
    SidebarItem.CHUNKS -> Icons.AutoMirrored.Filled.FormatAlignLeft
    SidebarItem.ARCHITECTURE -> Icons.Default.AccountTree
    // Same vector as CODE_HOME, even though this item belongs to a different section.
    SidebarItem.CODE_BROWSER -> Icons.Default.Code
    SidebarItem.DEPENDENCIES -> Icons.Default.DeviceHub
    SidebarItem.METRICS -> Icons.Default.Assessment
    // GIT_HISTORY and AGENT_RUNS both carry the icon string "history", but only this one draws
    // History. Agent runs get Timeline.
    SidebarItem.GIT_HISTORY -> Icons.Default.History
    SidebarItem.TEAM_KNOWLEDGE -> Icons.Default.Hub
    SidebarItem.MCP_CONTROL -> Icons.Default.Cloud
    // Inventory2 stands in for the item's "inventory" icon string, which has no exact counterpart
    // used here.
    SidebarItem.MCP_RESOURCES -> Icons.Default.Inventory2
    SidebarItem.MCP_TOOLS -> Icons.Default.Build
    SidebarItem.MCP_PROMPTS -> Icons.Default.Psychology
    SidebarItem.CONTEXT_INSPECTOR -> Icons.Default.Visibility
    SidebarItem.EDITOR -> Icons.Default.Edit
    SidebarItem.AGENT -> Icons.AutoMirrored.Filled.Chat
    SidebarItem.AGENT_SESSION -> Icons.Default.AutoAwesome
    // Timeline keeps agent runs visually distinct from GIT_HISTORY, which already uses History.
    SidebarItem.AGENT_RUNS -> Icons.Default.Timeline
    SidebarItem.MARKETPLACE -> Icons.Default.Storefront
    SidebarItem.STORE_AGENT -> Icons.Default.Store
    // PREVIEW's icon string is "web", but it is drawn with the Public globe vector.
    SidebarItem.PREVIEW -> Icons.Default.Public
    SidebarItem.MODELS -> Icons.Default.Memory
    SidebarItem.DATABASE -> Icons.Default.Storage
    SidebarItem.PERFORMANCE -> Icons.Default.Speed
    SidebarItem.COST -> Icons.Default.AttachMoney
    SidebarItem.LOGS -> Icons.Default.Terminal
    SidebarItem.GATEWAY_CATALOG -> Icons.Default.Tune
    SidebarItem.ONBOARDING -> Icons.AutoMirrored.Filled.MenuBook
    SidebarItem.INTEGRATIONS -> Icons.Default.Extension
    SidebarItem.PROFILE -> Icons.Default.AccountCircle
    SidebarItem.ACCOUNT -> Icons.Default.ManageAccounts
    SidebarItem.SETTINGS -> Icons.Default.Settings
}
