/*
 * Turns a flat list of indexed files into a directory tree, then filters and flattens that tree
 * into the rows of an explorer pane. The pane has a header with a refresh button, a filter box and
 * option toggles. `buildEditorTree` produces the `TreeNode` roots. `FileTreePane` passes them,
 * with the expanded-directory set, the query and the options, to `flattenVisibleTree`. That
 * function keeps the nodes accepted by `nodeMatchesFilter` and records each node's depth, and
 * `FileTreeRow` draws each row with `highlightMatches` marking the hits. The caller owns the
 * expanded set, the query and the options; the pane only reports clicks and edits through its
 * callbacks.
 */
package com.seldaro.ai.ui.screens.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.ui.screens.languageColor
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Converts the expanded-directory set to a List when state is saved and back to a Set on restore,
 * so `rememberSaveable` can hold it through this saver.
 */
val ExpandedDirsSaver: Saver<Set<String>, List<String>> = Saver(
    save = { it.toList() },
    restore = { it.toSet() },
)

/**
 * Groups files by the first segment of their relative path and recurses with the rest of the path.
 * For example, with dirPath "/p", the files "src/a/B.kt" and "README.md" give README.md as a
 * direct child and a "src" node. That node's dirPath is "/p/src", and it in turn holds an "a" node
 * with the path "/p/src/a" that contains B.kt.
 */
fun buildEditorTree(files: List<FileListResult>, dirPath: String, dirName: String): TreeNode {
    val subdirMap = linkedMapOf<String, MutableList<FileListResult>>()
    val directFiles = mutableListOf<FileListResult>()

    files.forEach { f ->
        val parts = f.relativePath.replace('\\', '/').trimStart('/').split("/")
        if (parts.size <= 1) {
            directFiles.add(f.copy(relativePath = parts.joinToString("/")))
        } else {
            // Each file is stored under its first segment, with that segment removed from its
            // relative path, ready for the recursive call.
            subdirMap.getOrPut(parts[0]) { mutableListOf() }
                .add(f.copy(relativePath = parts.drop(1).joinToString("/")))
        }
    }

    // A directory's id is its parent's dirPath plus "/" plus its name. The expanded-directory ids
    // only match if the caller uses the same root dirPath every time. `sortedBy` is stable, so
    // names that differ only in case keep their first-seen order.
    val dirNodes = subdirMap.map { (n, fl) ->
        buildEditorTree(fl, "$dirPath/$n", n)
    }.sortedBy { it.name.lowercase() }

    // Files use `fullPath` as their id rather than the built directory path. Their relative path
    // has no slash left at this point, so the name is the whole remaining segment.
    val fileNodes = directFiles.map {
        TreeNode(it.fullPath, it.relativePath.substringAfterLast('/'), false, it.language, it.fullPath)
    }.sortedBy { it.name.lowercase() }

    // Directories come before files, and each group is sorted case-insensitively by name.
    return TreeNode(dirPath, dirName, true, children = dirNodes + fileNodes)
}

// ── Tree filtering ──

private fun nodeMatchesFilter(node: TreeNode, query: String, opts: TreeSearchOptions): Boolean {
    // An empty query accepts every node.
    if (query.isEmpty()) return true
    // With "match in paths" on, the search runs on `fullPath`, or on the node id when `fullPath`
    // is null; otherwise it runs on the name only.
    val haystack = if (opts.inPaths) (node.fullPath ?: node.id) else node.name
    // A malformed pattern, such as "(" while regex is on, throws inside `runCatching` and counts
    // as no match. While that pattern stands, every node fails.
    val matches = runCatching {
        if (opts.regex) {
            val flags = if (opts.caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
            Regex(query, flags).containsMatchIn(haystack)
        } else {
            haystack.contains(query, ignoreCase = !opts.caseSensitive)
        }
    }.getOrDefault(false)
    if (matches) return true
    // A node that does not match still passes when any descendant at any depth matches, even
    // inside a collapsed directory. This keeps the ancestors of every hit in the list.
    return node.children.any { nodeMatchesFilter(it, query, opts) }
}

/**
 * The function is composable because it reads theme colors for the highlight.
 */
@Composable
private fun highlightMatches(text: String, query: String, opts: TreeSearchOptions): AnnotatedString {
    if (query.isEmpty()) return AnnotatedString(text)
    // Finds the ranges to highlight with the same rules as `nodeMatchesFilter`, and a pattern that
    // fails to compile yields no ranges.
    val ranges = runCatching {
        if (opts.regex) {
            val flags = if (opts.caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
            Regex(query, flags).findAll(text).map { it.range }.toList()
        } else {
            val out = mutableListOf<IntRange>()
            val ignoreCase = !opts.caseSensitive
            var i = 0
            // The loop stops once the text left is shorter than the query.
            while (i <= text.length - query.length) {
                val found = text.indexOf(query, i, ignoreCase = ignoreCase)
                if (found < 0) break
                out += found until found + query.length
                // The search resumes after the whole match, so matches never overlap: "aa" in
                // "aaaa" gives 0..1 and 2..3, not 1..2 as well.
                i = found + query.length.coerceAtLeast(1)
            }
            out
        }
    }.getOrDefault(emptyList())
    if (ranges.isEmpty()) return AnnotatedString(text)
    // The highlight is the accent color at 25% opacity.
    val highlightBg = AiTheme.colors.accent.copy(alpha = 0.25f)
    return buildAnnotatedString {
        append(text)
        ranges.forEach { r ->
            if (r.first in 0 until text.length && r.last < text.length) {
                addStyle(SpanStyle(background = highlightBg), r.first, r.last + 1)
            }
        }
    }
}

// ── FileTreePane ──

@Composable
fun FileTreePane(
    treeRoots: List<TreeNode>,
    expandedDirs: Set<String>,
    treeSearch: String,
    searchOptions: TreeSearchOptions,
    activeTabPath: String?,
    onExpandToggle: (String) -> Unit,
    onOpenFile: (String) -> Unit,
    onSearchChange: (String) -> Unit,
    onToggleCaseSensitive: () -> Unit,
    onToggleRegex: () -> Unit,
    onToggleInPaths: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    pathsWithPending: Set<String> = emptySet(),
) {
    val c = AiTheme.colors

    Column(modifier.background(c.panel)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "EXPLORER",
                style = AiTheme.type.overline,
                color = c.textTertiary,
                modifier = Modifier.weight(1f),
            )
            // A 44dp button around a 16dp icon enlarges the tap area without enlarging the glyph.
            IconButton(onClick = onRefresh, modifier = Modifier.size(44.dp)) {
                Icon(
                    Icons.Default.Refresh,
                    "Refresh file tree",
                    modifier = Modifier.size(16.dp),
                    tint = c.textSecondary,
                )
            }
        }
        HorizontalDivider(color = c.borderSubtle)

        // Search input
        EditorSearchInput(
            value = treeSearch,
            onValueChange = onSearchChange,
            placeholder = "Filter files…",
            leadIcon = Icons.Default.Search,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AiSpacing.sm, vertical = AiSpacing.xs),
            onClear = { onSearchChange("") },
        )
        // Toggle row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AiSpacing.sm, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EditorFlagToggle(
                label = "Aa",
                active = searchOptions.caseSensitive,
                onClick = onToggleCaseSensitive,
                description = "Case sensitive",
            )
            EditorFlagToggle(
                label = ".*",
                active = searchOptions.regex,
                onClick = onToggleRegex,
                mono = true,
                description = "Regex",
            )
            EditorFlagToggle(
                label = "/",
                active = searchOptions.inPaths,
                onClick = onToggleInPaths,
                mono = true,
                description = "Match in paths",
            )
        }
        HorizontalDivider(color = c.borderSubtle)

        // With no roots there is nothing to flatten, so a placeholder replaces the list.
        if (treeRoots.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.Folder,
                        null,
                        modifier = Modifier.size(32.dp),
                        tint = c.textTertiary,
                    )
                    Spacer(Modifier.height(AiSpacing.sm))
                    Text("No indexed projects", style = AiTheme.type.caption, color = c.textSecondary)
                }
            }
        } else {
            // The flattened list is rebuilt only when the roots, the expanded set, the query or
            // the options change, not on hover or active-tab changes.
            val visibleNodes = remember(treeRoots, expandedDirs, treeSearch, searchOptions) {
                flattenVisibleTree(treeRoots, expandedDirs, treeSearch, searchOptions)
            }

            LazyColumn(
                Modifier
                    .weight(1f)
                    .padding(vertical = AiSpacing.xs),
            ) {
                // `LazyColumn` requires unique keys, and a duplicate key throws. A file's
                // `fullPath` and a directory's built path must therefore never be equal among the
                // visible rows.
                items(
                    visibleNodes,
                    key = { it.first.id },
                ) { (node, depth) ->
                    FileTreeRow(
                        node = node,
                        depth = depth,
                        expanded = node.id in expandedDirs,
                        isActive = node.id == activeTabPath,
                        treeSearch = treeSearch,
                        searchOptions = searchOptions,
                        onExpandToggle = onExpandToggle,
                        onOpenFile = onOpenFile,
                        hasPending = node.id in pathsWithPending,
                    )
                }
            }
        }
    }
}

@Composable
private fun FileTreeRow(
    node: TreeNode,
    depth: Int,
    expanded: Boolean,
    isActive: Boolean,
    treeSearch: String,
    searchOptions: TreeSearchOptions,
    onExpandToggle: (String) -> Unit,
    onOpenFile: (String) -> Unit,
    hasPending: Boolean = false,
) {
    val c = AiTheme.colors
    // A single interaction source feeds both `hoverable` and `clickable`, so the hover state read
    // below reflects this row.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The active tab outranks hover. The idle color is fully transparent so that `background`
    // always receives a color.
    val bg = when {
        isActive -> c.textPrimary.copy(alpha = 0.08f)
        hovered -> c.hover
        else -> c.textPrimary.copy(alpha = 0f)
    }

    // Clicking a directory row toggles its id in the caller's expanded set, while clicking a file
    // row opens its `fullPath`.
    if (node.isDir) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(bg)
                .hoverable(interaction)
                .clickable(interactionSource = interaction, indication = null) { onExpandToggle(node.id) }
                .padding(start = (depth * 14 + 4).dp, end = 6.dp, top = 3.dp, bottom = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (expanded) Icons.Default.ExpandMore else Icons.Default.ChevronRight,
                contentDescription = if (expanded) "Collapse ${node.name}" else "Expand ${node.name}",
                modifier = Modifier.size(14.dp),
                tint = c.textTertiary,
            )
            Icon(
                if (expanded) Icons.Default.FolderOpen else Icons.Default.Folder,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = c.accent,
            )
            Text(
                text = highlightMatches(node.name, treeSearch, searchOptions),
                style = AiTheme.type.bodyStrong,
                color = c.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    } else {
        Row(
            Modifier
                .fillMaxWidth()
                .background(bg)
                .hoverable(interaction)
                .clickable(interactionSource = interaction, indication = null) {
                    // A file node with a null `fullPath` ignores clicks.
                    node.fullPath?.let(onOpenFile)
                }
                .padding(start = (depth * 14 + 22).dp, end = 6.dp, top = 2.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 7dp dot colored by the file's language.
            Box(
                Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(languageColor(node.language)),
            )
            Text(
                text = highlightMatches(node.name, treeSearch, searchOptions),
                style = AiTheme.type.body,
                color = if (isActive) c.textPrimary else c.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The pending marker appears only on file rows whose id, which is the `fullPath`, is
            // in `pathsWithPending`.
            if (hasPending) {
                Spacer(Modifier.width(AiSpacing.xs))
                Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(c.accent),
                )
            }
        }
    }
}

/**
 * Walks the tree depth-first in pre-order and pairs each kept node with its depth, which
 * `FileTreeRow` uses for indentation.
 */
private fun flattenVisibleTree(
    roots: List<TreeNode>,
    expandedDirs: Set<String>,
    treeSearch: String,
    searchOptions: TreeSearchOptions,
): List<Pair<TreeNode, Int>> = buildList {
    fun emit(node: TreeNode, depth: Int) {
        // A rejected node hides its whole subtree. Rejection only happens when no descendant
        // matches, so no hit is lost this way.
        if (!nodeMatchesFilter(node, treeSearch, searchOptions)) return
        add(node to depth)
        // Children are emitted only for expanded directories, so a query never opens directories
        // by itself. A hit inside a collapsed directory shows only its collapsed ancestors.
        // `nodeMatchesFilter` walks the subtree again for each emitted directory, so a deep tree
        // is searched several times per rebuild.
        if (node.isDir && node.id in expandedDirs) {
            node.children.forEach { child -> emit(child, depth + 1) }
        }
    }
    // Each root starts at depth 0.
    roots.forEach { root -> emit(root, 0) }
}
