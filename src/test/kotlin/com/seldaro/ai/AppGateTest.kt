/*
 * Tests the pure entryGate and upgradeGate functions over fixed trial, subscription and
 * entitlement values. It then drives the global keyboard shortcuts through ShortcutCollector,
 * wired to real view models over a repository in a temporary directory. The shortcut test runs on
 * the Main dispatcher and waits, under a timeout, for the picked project to show up both in the
 * directory list and in the workspace, because opening it is asynchronous.
 */
package com.seldaro.ai

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.russhwolf.settings.PropertiesSettings
import com.seldaro.ai.agent.AgentLoop
import com.seldaro.ai.agent.ConversationSummarizer
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.ai.AIProviderManager
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.auth.Subscription
import com.seldaro.ai.auth.SubscriptionTier
import com.seldaro.ai.auth.computeTrialStatus
import com.seldaro.ai.db.VectorIndex
import com.seldaro.ai.indexer.EmbeddingIndexer
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.indexer.openRepository
import com.seldaro.ai.platform.DesktopFileSystem
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.FileWatcher
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.policy.EntitlementSummary
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.viewmodel.AgentViewModel
import com.seldaro.ai.viewmodel.AppViewModel
import com.seldaro.ai.workspace.WorkspaceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days

class AppGateTest {
    @TempDir lateinit var tmp: File
    private val now = Clock.System.now()
    /**
     * As the tests below expect, a sign-up 40 days before now gives an ended trial and one 2 days
     * before gives an active trial.
     */
    private val endedTrial = computeTrialStatus((now - 40.days).toString(), now)
    private val activeTrial = computeTrialStatus((now - 2.days).toString(), now)
    /**
     * A paid tier with unused allowance, so an ended trial on its own does not gate it.
     */
    private val pro = Subscription(SubscriptionTier.PRO, monthlyTokenAllowance = 1_000_000, tokensUsedThisMonth = 0)
    /**
     * Used tokens equal the allowance, which these tests treat as exhausted.
     */
    private val exhausted = EntitlementSummary(aiMonthlyTokens = 1_000, tokensUsedThisMonth = 1_000)

    @Test
    fun `signed out signs in, no workspace sets one up, guests and workspace owners reach the app`() {
        // Case table: a signed-out non-guest is sent to sign in; a signed-in user with an empty
        // businessId, or with forceWorkspaceSetup, is sent to setup; a guest reaches Main even
        // without a business.
        assertEquals(EntryGate.SignIn, entryGate(isAuthenticated = false, isGuest = false, businessId = "", forceWorkspaceSetup = false))
        assertEquals(EntryGate.WorkspaceSetup, entryGate(isAuthenticated = true, isGuest = false, businessId = "", forceWorkspaceSetup = false))
        assertEquals(EntryGate.WorkspaceSetup, entryGate(isAuthenticated = true, isGuest = false, businessId = "b1", forceWorkspaceSetup = true))
        assertEquals(EntryGate.Main, entryGate(isAuthenticated = true, isGuest = false, businessId = "b1", forceWorkspaceSetup = false))
        assertEquals(EntryGate.Main, entryGate(isAuthenticated = false, isGuest = true, businessId = "", forceWorkspaceSetup = false))
    }

    @Test
    fun `an ended trial gates the free tier only`() {
        // With the kill switch off, only the free tier with an ended trial is gated; a paid tier
        // or an active trial passes.
        assertTrue(upgradeGate(endedTrial, Subscription.Free, null, false, subscriptionGateEnabled = false))
        assertFalse(upgradeGate(endedTrial, pro, null, false, subscriptionGateEnabled = false))
        assertFalse(upgradeGate(activeTrial, Subscription.Free, null, false, subscriptionGateEnabled = false))
        // No recorded sign-up date is no trial, so nothing has ended.
        assertFalse(upgradeGate(computeTrialStatus(null, now), Subscription.Free, null, false, subscriptionGateEnabled = false))
    }

    @Test
    fun `an exhausted quota gates only under the kill switch`() {
        // An exhausted quota gates only when entitlements were fetched and the switch is on; with
        // entitlements not fetched, the same summary does not gate.
        assertTrue(upgradeGate(activeTrial, pro, exhausted, entitlementsFetched = true, subscriptionGateEnabled = true))
        assertFalse(upgradeGate(activeTrial, pro, exhausted, entitlementsFetched = true, subscriptionGateEnabled = false))
        assertFalse(upgradeGate(activeTrial, pro, exhausted, entitlementsFetched = false, subscriptionGateEnabled = true))
    }

    /**
     * Builds a key-down event with Ctrl held unless told otherwise; the KeyEvent constructor is
     * internal Compose API, which is why the opt-in is needed.
     */
    @OptIn(InternalComposeUiApi::class)
    private fun key(key: Key, ctrl: Boolean = true) = KeyEvent(key, KeyEventType.KeyDown, isCtrlPressed = ctrl)

    @Test
    fun `the window's shortcuts toggle the palette and open a picked project in the workspace, else ask on Projects`() = runBlocking(Dispatchers.Main) {
        val project = File(tmp, "project").apply { mkdirs() }
        val (driver, repo) = openRepository(File(tmp, "home"))
        // Delegates everything to DesktopFileSystem except pickDirectory, which returns the
        // temporary project without showing a dialog.
        val picker = object : FileSystem by DesktopFileSystem() {
            override suspend fun pickDirectory(): String = project.absolutePath
        }
        // Reports itself unsupported and never emits, so no file-change events reach the view
        // models.
        val watcher = object : FileWatcher {
            override fun isSupported() = false
            override val changes = emptyFlow<Set<String>>()
            override fun start(roots: Set<String>) {}
            override fun stop() {}
        }
        // With no embedding providers, the indexer has nothing to embed with.
        val none = EmbeddingProviderRegistry(emptyList())
        val indexer = FileIndexer(repo, picker, EmbeddingIndexer(repo, none, PropertiesSettings(Properties()), VectorIndex()))
        val appVm = AppViewModel(repo, indexer, picker, watcher)
        val providers = AIProviderManager(emptyList())
        val noTools = object : ToolRegistry {
            override fun toolDefinitions() = emptyList<ToolDefinition>()
            override fun requiresApproval(toolName: String) = false
            override suspend fun execute(name: String, arguments: kotlinx.serialization.json.JsonObject) = ""
        }
        val agentVm = AgentViewModel(AgentLoop(noTools), providers, ConversationSummarizer(providers))
        val workspace = WorkspaceState(PropertiesSettings(Properties()))
        val palette = mutableStateOf(false)
        var shown: SidebarItem? = null
        // Each step builds a new collector that differs only in canPickLocalDirectory, which
        // decides between opening a picked folder and asking for one on the Projects screen;
        // navigation targets are recorded in shown.
        fun collector(canPick: Boolean) = ShortcutCollector(
            { shown = it }, agentVm, PlatformCapabilities.desktop.copy(canPickLocalDirectory = canPick), appVm, this, palette, picker, workspace,
        )
        // Without Ctrl, K maps to no shortcut.
        assertEquals(null, globalShortcutFor(key(Key.K, ctrl = false)))
        collector(true).emit(globalShortcutFor(key(Key.K))!!)
        assertTrue(palette.value)
        // Both waits are needed because the directory is added and the active project set
        // asynchronously after emit returns.
        withTimeout(10_000) {
            collector(true).emit(globalShortcutFor(key(Key.O))!!)
            appVm.directories.first { dirs -> dirs.any { it.path == project.absolutePath } }
            workspace.activeProjectPath.first { it != null }
        }
        // Once the picked project opens, the collector navigates to the agent session.
        assertEquals(SidebarItem.AGENT_SESSION, shown)
        // Without directory picking, Ctrl+O navigates to the overview and raises
        // addProjectRequested.
        collector(false).emit(globalShortcutFor(key(Key.O))!!)
        assertEquals(SidebarItem.OVERVIEW, shown)
        assertTrue(appVm.addProjectRequested.value)
        // Closes the database driver that openRepository opened.
        driver.close()
    }
}
