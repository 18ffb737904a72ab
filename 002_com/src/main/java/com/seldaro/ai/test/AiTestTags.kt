/*
 * Groups test tag strings for each screen into nested objects, so every element has one named
 * constant. Every value begins with "ai." and then its group name, which keeps tags from different
 * groups distinct even when the constant names repeat, such as Dashboard.ROOT and Editor.ROOT.
 */
package com.seldaro.ai.test

object AiTestTags {
    object Dashboard {
        const val ROOT = "ai.dashboard.root"
        const val MCP_STATUS = "ai.dashboard.mcpStatus"
        const val PERF_SUMMARY = "ai.dashboard.perfSummary"
    }

    object Project {
        const val LIST = "ai.project.list"
        const val IMPORT_FAB = "ai.project.importFab"
        const val PREVIEW_PANE = "ai.project.preview"
        const val CONFIRM = "ai.project.confirm"
        const val EMPTY = "ai.project.empty"
    }

    object Editor {
        const val ROOT = "ai.editor.root"
        const val FILE_TABS = "ai.editor.tabs"
        const val SAVE_BUTTON = "ai.editor.save"
        const val DIRTY_INDICATOR = "ai.editor.dirty"
    }

    object Prompt {
        const val LIST = "ai.prompt.list"
        const val ADD_FAB = "ai.prompt.addFab"
        const val TITLE_INPUT = "ai.prompt.title"
        const val BODY_INPUT = "ai.prompt.body"
        const val SAVE = "ai.prompt.save"
    }

    object Mcp {
        /**
         * These are prefixes ending in a dot, so each one must be joined with a per-item key; for
         * example START_PREFIX plus "a" gives "ai.mcp.start.a".
         */
        const val START_PREFIX = "ai.mcp.start."
        const val STOP_PREFIX = "ai.mcp.stop."
        const val RESTART_PREFIX = "ai.mcp.restart."
        const val STATUS_PREFIX = "ai.mcp.status."
    }

    object Logs {
        const val LIST = "ai.logs.list"
        const val TAIL_TOGGLE = "ai.logs.tail"
    }

    object Perf {
        const val CHART = "ai.perf.chart"
        /**
         * This is also a prefix, so append a metric key to it rather than using it alone.
         */
        const val METRIC_PREFIX = "ai.perf.metric."
    }

    object Context {
        const val TREE = "ai.context.tree"
        const val DETAIL_PANE = "ai.context.detail"
    }

    object Architecture {
        const val GRAPH = "ai.architecture.graph"
    }

    object Settings {
        const val MODEL_PROVIDER = "ai.settings.modelProvider"
        const val SAVE = "ai.settings.save"
    }
}
