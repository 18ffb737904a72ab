package com.seldaro.ai.cli

import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.platform.FileSystem
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Embedded-mode implementations of the `edits` command family. They act on the
 * [PendingEditsStore] of this process, so staged file changes can be reviewed
 * (`list` / `show`) and resolved (`apply` / `reject`) from a terminal.
 *
 * The store lives in ONE process's memory. When nothing is staged here, the commands
 * say so instead of silently reporting an empty queue.
 */

private const val EMPTY_STORE_NOTE =
    "[edits] none staged in this process; use --remote to reach the running app's staged edits."

/**
 * `edits list` — every still-pending staged edit in this process. Reverted/accepted/failed
 * edits are omitted.
 */
fun editsList(scope: EmbeddedCommandScope): JsonElement {
    val pending = scope.graph.get<PendingEditsStore>()
        .edits.value.filter { it.status == PendingEdit.Status.Pending }
    // The note goes only to progress output. The JSON result is still an object with an empty
    // "edits" array.
    if (pending.isEmpty()) scope.progress(EMPTY_STORE_NOTE)
    return buildJsonObject {
        putJsonArray("edits") {
            for (edit in pending) addJsonObject {
                put("id", edit.id)
                put("file", edit.filePath)
                put("status", edit.status.name.lowercase())
                put("stagedAt", edit.createdAtMs)
                put("rationale", jsonOf(edit.rationale))
            }
        }
    }
}

/**
 * `edits show <editId>` — one staged edit's details and its unified diff, computed
 * on demand from both sides of the edit.
 */
suspend fun editsShow(scope: EmbeddedCommandScope): JsonElement {
    // Show passes requirePending = false so it can still display an edit that was already applied,
    // reverted or failed.
    val edit = requirePendingEdit(scope, scope.arg(0, "editId"), requirePending = false)
    return buildJsonObject {
        put("id", edit.id)
        put("path", edit.filePath)
        put("diff", unifiedDiff(edit.filePath, edit.originalContent, edit.newContent))
        put("createdAt", edit.createdAtMs)
        // An edit without original content created the file, so it counts as a write_file.
        put("toolName", if (edit.originalContent == null) "write_file" else "edit_file")
        put("status", edit.status.name.lowercase())
        put("rationale", jsonOf(edit.rationale))
    }
}

/** `edits apply <editId>` — write one staged edit's `newContent` to its file. */
suspend fun editsApply(scope: EmbeddedCommandScope): JsonElement {
    val edit = requirePendingEdit(scope, scope.arg(0, "editId"), requirePending = true)
    val store = scope.graph.get<PendingEditsStore>()
    val fileSystem = scope.graph.get<FileSystem>()
    // A failed Result becomes a CliFailure, so the "applied" progress line below prints only after
    // a successful write.
    store.apply(edit.id, fileSystem).getOrElse {
        throw CliFailure(
            CliError(
                code = "internal",
                message = "Could not apply edit ${edit.id} to ${edit.filePath}: ${it.message}",
                hint = "Check the file is writable and not held by another process, then retry.",
            ),
        )
    }
    scope.progress("[edits] applied ${edit.filePath}")
    return buildJsonObject {
        put("applied", true)
        put("id", edit.id)
        put("path", edit.filePath)
    }
}

/**
 * `edits reject <editId>` — discard the staged edit without writing it, via
 * [PendingEditsStore.revert].
 */
suspend fun editsReject(scope: EmbeddedCommandScope): JsonElement {
    // An edit that is no longer pending fails here, before revert is reached.
    val edit = requirePendingEdit(scope, scope.arg(0, "editId"), requirePending = true)
    val store = scope.graph.get<PendingEditsStore>()
    store.revert(edit.id)
    scope.progress("[edits] discarded ${edit.filePath}")
    return buildJsonObject {
        put("rejected", true)
        put("id", edit.id)
        put("path", edit.filePath)
    }
}

/**
 * `edits apply-all` — write every still-pending staged edit. Per-file failures are
 * reported (the "failed" count) rather than thrown.
 */
suspend fun editsApplyAll(scope: EmbeddedCommandScope): JsonElement {
    val store = scope.graph.get<PendingEditsStore>()
    val fileSystem = scope.graph.get<FileSystem>()
    val pending = store.edits.value.filter { it.status == PendingEdit.Status.Pending }
    if (pending.isEmpty()) scope.progress(EMPTY_STORE_NOTE)

    // Every pending edit is attempted. A failure on one file is kept as a Result and does not stop
    // the others.
    val outcomes = pending.map { edit -> edit to store.apply(edit.id, fileSystem) }
    val applied = outcomes.count { it.second.isSuccess }
    outcomes.forEach { (edit, result) ->
        result.exceptionOrNull()?.let { scope.progress("[edits] FAILED ${edit.filePath}: ${it.message}") }
    }
    // This is skipped when nothing applied, so an empty or all-failed run prints no success line.
    if (applied > 0) scope.progress("[edits] applied $applied file(s)")

    return buildJsonObject {
        put("applied", applied)
        // Each outcome is either a success or a failure, so failed is the remainder. Example: 5
        // pending and 3 applied gives failed 2.
        put("failed", outcomes.size - applied)
        putJsonArray("results") {
            for ((edit, result) in outcomes) addJsonObject {
                put("id", edit.id)
                put("path", edit.filePath)
                put("applied", result.isSuccess)
                put("error", jsonOf(result.exceptionOrNull()?.message))
            }
        }
    }
}

/**
 * Look up the edit with [editId], or fail with a [CliFailure] naming the id that
 * didn't match.
 *
 * [requirePending] additionally rejects an edit that's already been applied, reverted
 * or failed.
 */
private fun requirePendingEdit(scope: EmbeddedCommandScope, editId: String, requirePending: Boolean): PendingEdit {
    val all = scope.graph.get<PendingEditsStore>().edits.value
    // The hint depends on whether this process holds any edits. An empty store points to --remote,
    // otherwise to the local list.
    val edit = all.firstOrNull { it.id == editId } ?: throw CliFailure(
        CliError(
            code = "bad_usage",
            message = "No staged edit with id '$editId' in this process.",
            hint = if (all.isEmpty()) {
                "Nothing is staged here — staged edits live in the process that created them. " +
                    "Run `examplecli edits list --remote` to see the running app's."
            } else {
                "Run `examplecli edits list` to see the ${all.size} edit(s) this process holds."
            },
        ),
    )
    if (requirePending && edit.status != PendingEdit.Status.Pending) throw CliFailure(
        CliError(
            code = "bad_usage",
            message = "Edit ${edit.id} is already ${edit.status.name.lowercase()}, not pending.",
            hint = "Run `examplecli edits show ${edit.id}` to see what it did.",
        ),
    )
    return edit
}

/**
 * A unified diff of the edit's before/after text, computed from
 * [com.seldaro.ai.util.diffLines]. Headers name both sides of the same file (`a/`/`b/`
 * prefixes); an edit with no net change renders as an empty string.
 */
internal fun unifiedDiff(path: String, original: String?, updated: String): String {
    // A null original means the edit created the file, so it diffs against empty text and every
    // new line becomes an Insert.
    val ops = com.seldaro.ai.util.diffLines(original.orEmpty(), updated)
    // When every op is Equal there is nothing to show, so callers get an empty string instead of
    // bare headers.
    if (ops.all { it is com.seldaro.ai.util.DiffOp.Equal }) return ""

    val builder = StringBuilder()
    builder.appendLine("--- a/$path")
    builder.appendLine("+++ b/$path")
    // Emit one hunk per contiguous run of changes (Insert/Delete), without context
    // lines; line numbers are 1-based.
    var oldLine = 1
    var newLine = 1
    var i = 0
    while (i < ops.size) {
        if (ops[i] is com.seldaro.ai.util.DiffOp.Equal) {
            // An unchanged line advances both sides, which keeps later hunk starts aligned with
            // the real line numbers.
            oldLine++; newLine++; i++; continue
        }
        // Start of a change run: collect contiguous non-Equal ops.
        val removed = mutableListOf<String>()
        val added = mutableListOf<String>()
        val hunkOldStart = oldLine
        val hunkNewStart = newLine
        // Adjacent Deletes and Inserts merge into one hunk, and all removals print before all
        // additions, whatever their order in ops.
        while (i < ops.size && ops[i] !is com.seldaro.ai.util.DiffOp.Equal) {
            when (val op = ops[i]) {
                is com.seldaro.ai.util.DiffOp.Delete -> { removed += op.text; oldLine++ }
                is com.seldaro.ai.util.DiffOp.Insert -> { added += op.text; newLine++ }
                is com.seldaro.ai.util.DiffOp.Equal -> Unit // unreachable by the while guard
            }
            i++
        }
        // Unified-diff convention: a side with zero lines gives the line before the hunk as its
        // start. Example: two lines inserted at the top of an empty original render as "@@ -0,0
        // +1,2 @@".
        builder.appendLine("@@ -${if (removed.isEmpty()) hunkOldStart - 1 else hunkOldStart},${removed.size} +${if (added.isEmpty()) hunkNewStart - 1 else hunkNewStart},${added.size} @@")
        removed.forEach { builder.appendLine("-$it") }
        added.forEach { builder.appendLine("+$it") }
    }
    return builder.toString()
}
