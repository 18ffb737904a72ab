/*
 * Exercises planDrop, which turns the dropped entries and the roots already indexed into a
 * DropPlan: folders to index, a project to open and a file to reveal.
 */
package com.seldaro.ai.ui.screens

import kotlin.test.Test
import kotlin.test.assertEquals

/** What code home does with a drop: which folders get indexed, which project opens, which file shows. */
class DropPlanTest {

    @Test
    fun `a file under an indexed root opens that root and indexes nothing`() {
        // The file lies under the indexed root /work/app, so that root is opened as it is, and it
        // stays out of directoriesToIndex.
        val plan = planDrop(listOf(DroppedEntry("/work/app/src/Main.kt", isDirectory = false)), listOf("/work/app"))
        assertEquals(DropPlan(emptyList(), "/work/app", "/work/app/src/Main.kt"), plan)
    }

    @Test
    fun `a dropped folder is the project and a stray file adds no second project`() {
        val plan = planDrop(
            listOf(DroppedEntry("/tmp/notes.md", isDirectory = false), DroppedEntry("/work/lib/", isDirectory = true)),
            emptyList(),
        )
        // Only the folder is indexed, even though the stray file comes first in the drop list.
        assertEquals(listOf("/work/lib/"), plan.directoriesToIndex)
        assertEquals("/work/lib/", plan.projectToOpen)
        assertEquals("/tmp/notes.md", plan.fileToReveal)
    }
}
