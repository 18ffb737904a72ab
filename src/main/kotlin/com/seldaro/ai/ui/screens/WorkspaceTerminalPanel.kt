/*
 * Renders a collapsible terminal strip whose entries and running flag come from a
 * TerminalViewModel, and sends commands to that view model together with the given working
 * directory. Tapping the header row flips a local expanded flag. When collapsed, only the header
 * is drawn. When expanded, a scrollback of entries, a command field and quick actions appear below
 * it. Typed commands pass through runInput, which ignores blank text or a submit while a command
 * is running, then clears the field through a callback.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TerminalViewModel
import com.seldaro.ai.workspace.WorkspaceState
import org.koin.compose.viewmodel.koinViewModel

/**
 * The integrated terminal. A thin, collapsed-by-default strip; tapping its
 * header expands an output scrollback plus a command field. It is **scoped to
 * the active project** — it runs commands in that project's working tree.
 *
 * Commands are run directly as argv (no shell pipes/redirects) through the
 * [TerminalViewModel] obtained via [koinViewModel].
 *
 * @param workdir the active project's working directory (null when none).
 */
@Composable
fun WorkspaceTerminalPanel(
    workdir: String?,
    modifier: Modifier = Modifier,
) {
    // Entries and running are collected as Compose state, so each emission from the view model
    // recomposes the panel.
    val vm = koinViewModel<TerminalViewModel>()
    val entries by vm.entries.collectAsState()
    val running by vm.running.collectAsState()
    // Expanded and input are held with remember rather than in the view model, so they survive
    // recomposition but reset when the panel leaves composition.
    var expanded by remember { mutableStateOf(false) }
    var input by remember { mutableStateOf("") }
    val scroll = rememberScrollState()
    val c = AiTheme.colors
    val t = AiTheme.type

    // The effect is keyed on the entry count, not the content, so it reruns when an entry is added
    // or removed; output that changes inside an existing entry does not rescroll, and nothing
    // scrolls while collapsed.
    LaunchedEffect(entries.size) {
        if (expanded) scroll.animateScrollTo(scroll.maxValue)
    }

    Column(modifier.background(c.canvas)) {
        // ── Collapsed header strip (always visible) ───────────────────────────
        Row(
            Modifier
                .fillMaxWidth()
                .height(32.dp)
                .clickable { expanded = !expanded }
                .padding(horizontal = AiSpacing.md, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            // The arrow points down while expanded and up while collapsed, and its content
            // description names the action a tap will perform.
            Icon(
                if (expanded) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowUp,
                if (expanded) "Collapse terminal" else "Expand terminal",
                Modifier.size(14.dp),
                tint = c.textSecondary,
            )
            Icon(Icons.Default.Terminal, null, Modifier.size(13.dp), c.textSecondary)
            Text("TERMINAL", style = t.overline, color = c.textSecondary)
            if (running) {
                Text("running…", style = t.caption, color = c.accent)
            }
            Spacer(Modifier.weight(1f))
            // Quick actions appear only when expanded. They call vm.run directly rather than going
            // through runInput, so the running check does not apply to them, and the "git diff"
            // label actually runs "git diff --stat".
            if (expanded) {
                TerminalAction("git status") { vm.run("git status", workdir) }
                TerminalAction("git diff") { vm.run("git diff --stat", workdir) }
                TerminalAction("Clear") { vm.clear() }
            }
        }

        // Returning from the Column lambda skips everything below, so the collapsed panel is only
        // the 32dp header strip.
        if (!expanded) return@Column
        HorizontalDivider(color = c.borderSubtle)

        // ── Scrollback ────────────────────────────────────────────────────────
        Column(
            Modifier
                .fillMaxWidth()
                .height(170.dp)
                .verticalScroll(scroll)
                .padding(AiSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            if (entries.isEmpty()) {
                // When displayName gives null, for example because workdir is null, the hint falls
                // back to "the project".
                val where = WorkspaceState.displayName(workdir) ?: "the project"
                Text(
                    "Run a command in $where. Direct argv — no shell pipes or redirects.",
                    style = t.caption,
                    color = c.textTertiary,
                )
            }
            // Each entry renders as a command line prefixed with a dollar sign, followed by its
            // full output text in a separate Text.
            entries.forEach { entry ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "\$ ${entry.command}",
                        style = t.code,
                        color = c.accent,
                        modifier = Modifier.weight(1f),
                    )
                    // The failure pill appears only for entries flagged failed and shows their
                    // exit code; successful entries show no status.
                    if (entry.failed) StatusPill("exit ${entry.exitCode}", AiStatus.Danger)
                }
                Text(entry.output, style = t.code, color = c.textSecondary)
            }
        }

        HorizontalDivider(color = c.borderSubtle)

        // ── Command field ─────────────────────────────────────────────────────
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = AiSpacing.md, vertical = AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        ) {
            Text("\$", style = t.code, color = c.textTertiary)
            // Go and Done both route to runInput with the same clearing callback, so either IME
            // action submits the single-line command.
            BasicTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                textStyle = t.code.copy(color = c.textPrimary),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(
                    onGo = { runInput(vm, workdir, input, running) { input = "" } },
                    onDone = { runInput(vm, workdir, input, running) { input = "" } },
                ),
                cursorBrush = SolidColor(c.accent),
                decorationBox = { inner ->
                    if (input.isEmpty()) {
                        // The placeholder is drawn before inner(), so it sits under the field's
                        // own content and shows only while input is empty.
                        Text("e.g. git log --oneline -5", style = AiTheme.type.code, color = c.textTertiary)
                    }
                    inner()
                },
            )
            // The enabled condition mirrors the guard in runInput: the button is disabled for
            // blank input or while a command runs, and its label switches to "Running…" in that
            // case.
            TerminalAction(
                label = if (running) "Running…" else "Run",
                enabled = input.isNotBlank() && !running,
            ) { runInput(vm, workdir, input, running) { input = "" } }
        }
    }
}

/**
 * Draws a text button that attaches the click modifier only when enabled; a disabled action is
 * tinted tertiary and ignores taps.
 */
@Composable
private fun TerminalAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    val c = AiTheme.colors
    val t = AiTheme.type
    Text(
        label,
        style = t.caption,
        color = if (enabled) c.accent else c.textTertiary,
        modifier = (if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = AiSpacing.xs, vertical = 2.dp),
    )
    // The trailing 2dp spacer adds a small gap after each action on top of the parent row's
    // spacing.
    Spacer(Modifier.width(2.dp))
}

/**
 * Submits the typed command. Input is passed to vm.run untrimmed, and the field is cleared only
 * after run has been called.
 */
private fun runInput(
    vm: TerminalViewModel,
    workdir: String?,
    input: String,
    running: Boolean,
    clearInput: () -> Unit,
) {
    // For example, input of "   " is blank and returns early, leaving the field as it was; the
    // same happens for any text while running is true.
    if (input.isBlank() || running) return
    vm.run(input, workdir)
    clearInput()
}
