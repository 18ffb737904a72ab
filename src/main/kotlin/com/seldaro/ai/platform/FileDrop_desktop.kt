/*
 * Adds a desktop modifier that turns native file drags into a list of absolute paths. Each drop's
 * AWT transferable is checked for a Java file list, the files are mapped to absolute paths and
 * passed to onDrop, and the target returns whether it consumed the drop.
 */
package com.seldaro.ai.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import java.awt.datatransfer.DataFlavor
import java.io.File

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Modifier.externalFileDropTarget(
    enabled: Boolean,
    onDrop: (List<String>) -> Unit,
): Modifier {
    // When disabled, the modifier comes back untouched and no drop target is attached.
    if (!enabled) return this
    // Every drag session is accepted; drops that carry no files are
    // rejected in onDrop() below.
    val target = remember(onDrop) {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // Read the dragged native file list from the AWT transferable.
                val transferable = event.awtTransferable
                if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return false
                // Any exception from getTransferData or the cast yields false instead of
                // propagating.
                return runCatching {
                    @Suppress("UNCHECKED_CAST")
                    val files = transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
                    val paths = files.map { it.absolutePath }
                    // An empty file list is rejected without calling onDrop.
                    if (paths.isNotEmpty()) {
                        onDrop(paths)
                        true
                    } else {
                        false
                    }
                }.getOrDefault(false)
            }
        }
    }
    return this.dragAndDropTarget(shouldStartDragAndDrop = { true }, target = target)
}
