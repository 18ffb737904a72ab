package com.seldaro.ai.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.indexer.HybridSearchResult
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.SearchBar
import com.seldaro.ai.ui.components.TintedPill
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.SearchType
import com.seldaro.ai.viewmodel.SearchViewModel
import org.koin.compose.viewmodel.koinViewModel

/** Text (lexical, or hybrid with a semantic provider) and symbol search over the indexed code. */
@Composable
fun SearchScreen(
    onOpenResult: (String, Int) -> Unit,
    modifier: Modifier = Modifier,
    vm: SearchViewModel = koinViewModel(),
) {
    // Each flow is collected into Compose state, so any change in the view model recomposes the
    // screen.
    val query by vm.searchQuery.collectAsState()
    val type by vm.searchType.collectAsState()
    val hybrid by vm.hybridResults.collectAsState()
    val symbols by vm.symbolResults.collectAsState()
    val searching by vm.isSearching.collectAsState()
    val error by vm.error.collectAsState()
    val semanticProvider by vm.semanticProviderId.collectAsState()
    val scoped by vm.scopedProject.collectAsState()

    Column(modifier.fillMaxSize().padding(AiSpacing.xl), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        // The subtitle appears only while the view model reports a scoped project, and it shows
        // that project's path.
        PageHeader(title = "Search", subtitle = scoped?.let { "In ${it.path}" })
        SearchBar(query = query, onQueryChange = vm::search, placeholder = "Search code")
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            FilterChip(selected = type == SearchType.TEXT, onClick = { vm.setSearchType(SearchType.TEXT) }, label = { Text("Text") })
            FilterChip(selected = type == SearchType.SYMBOLS, onClick = { vm.setSearchType(SearchType.SYMBOLS) }, label = { Text("Symbols") })
        }
        error?.let { ErrorBanner(it) }
        // The count follows the active type, so symbol results cannot hide the Text view's empty
        // state, and text results cannot hide the Symbols view's.
        val count = if (type == SearchType.TEXT) hybrid.size else symbols.size
        // Branch order sets precedence. While searching, the spinner wins even over results
        // already held. A blank query shows the prompt even if a list remains. Only after both
        // does a zero count give No results.
        when {
            searching -> LoadingState(label = "Searching…")
            query.isBlank() -> EmptyStateView(title = "Search the indexed code", description = "Type to search file contents or symbols.")
            count == 0 -> EmptyStateView(title = "No results", description = "Nothing matches \"$query\".", icon = Icons.Default.SearchOff)
            else -> LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                if (type == SearchType.TEXT) {
                    items(hybrid) { result ->
                        HybridResultRow(result, query, semanticProvider != null) { onOpenResult(result.fullPath, result.startLine ?: 1) }
                        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
                    }
                } else {
                    items(symbols) { sym ->
                        SymbolResultRow(sym) { onOpenResult(sym.fullPath, sym.lineNumber ?: 1) }
                        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun HybridResultRow(result: HybridSearchResult, query: String, semanticMode: Boolean, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(AiSpacing.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Text(
                result.relativePath + (result.startLine?.let { ":$it" } ?: ""),
                style = AiTheme.type.code,
                color = AiTheme.colors.textPrimary,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (semanticMode) TintedPill(text = result.matchType.name.lowercase(), color = AiTheme.colors.accent)
        }
        result.snippet?.let {
            Text(it.trim(), style = AiTheme.type.codeSmall, color = AiTheme.colors.textSecondary, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * One symbol hit on a single row: kind pill, symbol name, then the path with :line. The path takes
 * the remaining width and is cut with an ellipsis; the name has no line limit.
 */
@Composable
private fun SymbolResultRow(sym: SymbolSearchResult, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        TintedPill(text = sym.kind, color = AiTheme.colors.accent)
        Text(sym.name, style = AiTheme.type.code, color = AiTheme.colors.textPrimary)
        Text(
            sym.relativePath + (sym.lineNumber?.let { ":$it" } ?: ""),
            style = AiTheme.type.caption,
            color = AiTheme.colors.textTertiary,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
