/*
 * Find-bar content for the editor that reads the shared search state and hands plain values to
 * FindReplaceBar, along with callbacks that write back into the same state holders. The toggles
 * simply flip their boolean. Navigation and replace callbacks delegate to helper functions that
 * receive the holders themselves, so they can read and update the current match, field text and
 * scroll target.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.seldaro.ai.ui.screens.editor.FindReplaceBar
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.EditorViewModel

// Find-and-replace bar shown inside the editor's animated visibility block, followed by a divider.
@Composable
private fun AnimatedVisibilityScope.EditorFindBarContent(
    matchRanges: List<TextRange>,
    fieldValue: MutableState<TextFieldValue>,
    vm: EditorViewModel,
    findQuery: MutableState<String>,
    replaceText: MutableState<String>,
    matchCase: MutableState<Boolean>,
    wholeWord: MutableState<Boolean>,
    useRegex: MutableState<Boolean>,
    curMatch: MutableState<Int>,
    scrollToLine: MutableState<Int?>,
    showFind: MutableState<Boolean>,
) {
    Column {
        // Each callback is memoized with remember so FindReplaceBar gets the same lambda instance
        // across recompositions. The ones that capture matchRanges, fieldValue or vm list them as
        // keys, so a new match list rebuilds those lambdas.
        FindReplaceBar(
            findQuery = findQuery.value, replaceText = replaceText.value,
            matchCase = matchCase.value, wholeWord = wholeWord.value, useRegex = useRegex.value,
            matchCount = matchRanges.size, currentMatch = curMatch.value,
            onFindQueryChange = remember { { q: String -> onFindQueryChanged(findQuery, curMatch, q) } },
            onReplaceTextChange = remember { { r: String -> onReplaceTextChanged(replaceText, r) } },
            onMatchCaseChange = remember { { matchCase.value = !matchCase.value } },
            onWholeWordChange = remember { { wholeWord.value = !wholeWord.value } },
            onUseRegexChange = remember { { useRegex.value = !useRegex.value } },
            onFindNext = remember(matchRanges, fieldValue) { { onMatchRangesNext(matchRanges, curMatch, fieldValue, scrollToLine) } },
            onFindPrev = remember(matchRanges, fieldValue) { { onMatchRangesPrevious(matchRanges, curMatch, fieldValue, scrollToLine) } },
            onReplace = remember(
                matchRanges,
                fieldValue,
                vm
            ) {
                {
                    // Receives the matchRanges captured when the lambda was built, which is why
                    // matchRanges is a remember key: a stale list could point at ranges that no
                    // longer match the text.
                    replaceCurrentMatch(
                        matchRanges,
                        vm,
                        curMatch,
                        fieldValue,
                        replaceText
                    )
                }
            },
            onReplaceAll = remember(
                this,
                fieldValue,
                vm
            ) {
                {
                    // Gets the query, flag and replacement holders rather than matchRanges, and is
                    // keyed on this scope, fieldValue and vm instead of the match list.
                    replaceAllMatches(this, vm, wholeWord, useRegex, findQuery, matchCase, fieldValue, replaceText)
                }
            },
            onClose = remember { { showFind.value = false } }
        )
        // Divider colour comes from the theme's border colour.
        HorizontalDivider(color = AiTheme.colors.border)
    }
}
