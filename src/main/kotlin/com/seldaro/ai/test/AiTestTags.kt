/*
 * Keeps each tag string in one place so a screen and the test that finds it use the same constant
 * instead of two literals that can drift apart. Tags are grouped by screen in nested objects.
 * Fixed elements hold a complete tag, while members named with PREFIX end in a dot and only become
 * a tag once an item id is appended on both sides. Because every value is a const, editing one
 * changes the screen and its tests together, but any copy of the tag written out elsewhere would
 * stop matching.
 */
package com.seldaro.ai.test

/**
 * Stable test tags shared by the Compose screens in the AI IDE and the
 * Compose UI tests that drive them.
 *
 * Tag naming: `ai.<screen>.<element>`. Dynamic items (rows, tabs) use a prefix
 * constant plus the item's stable id.
 */
object AiTestTags {
    object Dashboard {
        const val ROOT = "ai.dashboard.root"
        const val MCP_STATUS = "ai.dashboard.mcpStatus"
        const val PERF_SUMMARY = "ai.dashboard.perfSummary"
    }

    /**
     * Constant names do not always spell out their values. PREVIEW_PANE holds
     * "ai.project.preview", so tests must reference the constant rather than a tag guessed from
     * the name.
     */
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

    /**
     * Holds only prefixes: one for each action and one for status, each completed by a server id.
     * For an id "fs", START_PREFIX gives "ai.mcp.start.fs" and STATUS_PREFIX gives
     * "ai.mcp.status.fs". Two rows with the same id would share all four tags.
     */
    object Mcp {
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

    /**
     * Many of these values share stems and stay apart only under exact matching. "ai.training.job"
     * from JOB_DETAIL is the start of JOB_STATE, JOB_CANCEL and the other job tags. A new tag must
     * differ from every existing value and from every prefix-plus-id it could produce.
     */
    object Training {
        const val ROOT = "ai.training.root"
        const val DESKTOP_ONLY = "ai.training.desktopOnly"
        const val ADD_TARGET = "ai.training.addTarget"
        const val TARGET_DIALOG_CONFIRM = "ai.training.addTarget.confirm"
        /**
         * Completed with a host id, so a host with id "gpu1" is tagged "ai.training.host.gpu1".
         */
        const val HOST_PREFIX = "ai.training.host."
        const val NEW_TRAINING = "ai.training.new"
        const val IMPORT_MODEL = "ai.training.importModel"
        /**
         * RUN_ROW_PREFIX ("ai.training.run.") never produces this list tag, because the character
         * after "run" is a dot in one and an "s" in the other. No row id can therefore collide
         * with "ai.training.runs".
         */
        const val RUNS_LIST = "ai.training.runs"
        const val RUNS_EMPTY = "ai.training.runsEmpty"

        /** Run-history row prefix. */
        const val RUN_ROW_PREFIX = "ai.training.run."
        const val HOST_ERROR = "ai.training.hostError"
        const val WIZARD = "ai.training.wizard"

        /** Wizard step indicators. */
        const val WIZARD_STEP_PREFIX = "ai.training.wizard.step."
        const val WIZARD_NEXT = "ai.training.wizard.next"
        const val WIZARD_BACK = "ai.training.wizard.back"
        const val WIZARD_GATE_REASON = "ai.training.wizard.gateReason"
        const val WIZARD_CLOSE = "ai.training.wizard.close"

        /** Option control + its disabled-reason text. */
        const val OPTION_PREFIX = "ai.training.option."
        /**
         * The trailing dots keep the two option prefixes apart, since "ai.training.option." is not
         * the start of "ai.training.optionReason.". For an option "lr", the control is
         * "ai.training.option.lr" and its reason text is "ai.training.optionReason.lr".
         */
        const val OPTION_REASON_PREFIX = "ai.training.optionReason."
        const val SETUP_RUNTIME = "ai.training.setupRuntime"
        const val SPEC_TEXT = "ai.training.spec.text"
        const val SPEC_OPEN = "ai.training.spec.open"
        const val SPEC_UNKNOWN_FIELDS = "ai.training.spec.unknownFields"
        const val BASE_REPO = "ai.training.base.repo"
        const val BASE_REVISION = "ai.training.base.revision"
        const val BASE_RESOLVE = "ai.training.base.resolve"
        const val DATASET_INSPECT = "ai.training.dataset.inspect"
        const val DATASET_REPORT = "ai.training.dataset.report"
        const val REVIEW_JSON = "ai.training.review.json"
        const val REVIEW_HASH = "ai.training.review.hash"
        const val REVIEW_ACK = "ai.training.review.ack"
        const val REVIEW_ISSUES = "ai.training.review.issues"
        const val START = "ai.training.start"
        const val START_BLOCKED = "ai.training.startBlocked"

        /** Capability row for a backend id. */
        const val CAPABILITY_BACKEND_PREFIX = "ai.training.capability.backend."

        /** Base-model tab for a kind id. */
        const val BASE_TAB_PREFIX = "ai.training.base.tab."

        /** Resolved-dataset source tab for a kind id. */
        const val DATA_SOURCE_PREFIX = "ai.training.dataset.source."

        /** Essential ↔ Advanced settings mode toggle. */
        const val ADVANCED_TOGGLE = "ai.training.settings.advanced"

        /** Dynamic training field control prefix. */
        const val FIELD_PREFIX = "ai.training.field."

        /** Output inputs. */
        const val OUTPUT_NAME = "ai.training.output.name"
        const val SAMPLE_PROMPTS = "ai.training.output.samplePrompts"

        /** Sample toggle row prefix. */
        const val SAMPLE_PREFIX = "ai.training.sample."

        /** Free-text correction input. */
        const val CORRECTION_FIELD = "ai.training.correction"

        /** Before/After: compare prompt set input + start button. */
        const val COMPARE_PROMPTS = "ai.training.compare.prompts"
        const val COMPARE_START = "ai.training.compare.start"
        const val TARGET_NAME = "ai.training.addTarget.name"
        const val TARGET_ENDPOINT = "ai.training.addTarget.endpoint"
        const val JOB_BACK = "ai.training.job.back"
        const val JOB_RESUME_SMALLER = "ai.training.job.resumeSmaller"
        const val JOB_DUPLICATE = "ai.training.job.duplicate"
        const val JOB_RETRAIN = "ai.training.job.retrain"

        /** Resulting-model actions. */
        const val JOB_CHAT_PREFIX = "ai.training.job.chat."
        const val JOB_COMPARE_PREFIX = "ai.training.job.compare."
        const val JOB_FACTS = "ai.training.job.facts"
        /**
         * Sits under the runs stem. With a filter id "x" it gives "ai.training.runs.filter.x",
         * which begins with RUNS_LIST's value, so any lookup by string prefix on RUNS_LIST would
         * also catch filter controls.
         */
        const val RUN_FILTER_PREFIX = "ai.training.runs.filter."

        /** Inline HuggingFace token management. */
        const val HF_TOKEN_FIELD = "ai.training.hfToken.field"
        const val HF_TOKEN_SAVE = "ai.training.hfToken.save"
        const val HF_TOKEN_CLEAR = "ai.training.hfToken.clear"
        const val HF_TOKEN_STATUS = "ai.training.hfToken.status"
        const val HF_TOKEN_ENV_LINE = "ai.training.hfToken.envLine"
        /**
         * The bare job stem that JOB_STATE, JOB_CANCEL and JOB_TAB_PREFIX extend. A tab id
         * "metrics" becomes "ai.training.job.tab.metrics", which is distinct from this tag and
         * from "ai.training.job.state".
         */
        const val JOB_DETAIL = "ai.training.job"
        const val JOB_STATE = "ai.training.job.state"
        const val JOB_FOLLOWING = "ai.training.job.following"
        const val JOB_CANCEL = "ai.training.job.cancel"
        const val JOB_RESUME = "ai.training.job.resume"
        const val JOB_RETRY_EXPORT = "ai.training.job.retryExport"
        const val JOB_RETRY_REGISTRATION = "ai.training.job.retryRegistration"
        const val JOB_DELETE = "ai.training.job.delete"
        const val JOB_DELETE_CONFIRM = "ai.training.job.delete.confirm"
        const val JOB_ERROR = "ai.training.job.error"
        const val JOB_PARKED = "ai.training.job.parked"

        /** Result tabs prefix. */
        const val JOB_TAB_PREFIX = "ai.training.job.tab."
        /**
         * These use the stem "ai.training.cancel" rather than "ai.training.job.cancel", so
         * CANCEL_NOW and CANCEL_CHECKPOINT never equal JOB_CANCEL even though all three concern
         * cancelling.
         */
        const val CANCEL_CHECKPOINT = "ai.training.cancel.checkpoint"
        const val CANCEL_NOW = "ai.training.cancel.now"
        const val METRIC_CHART = "ai.training.metricChart"
        const val STATUS_STRIP = "ai.training.statusStrip"
        const val IMPORT_DIALOG = "ai.training.import.dialog"
        const val IMPORT_PICK_FILE = "ai.training.import.pickFile"
        const val IMPORT_PICK_FOLDER = "ai.training.import.pickFolder"
        const val IMPORT_PATH = "ai.training.import.path"
        const val IMPORT_MODE_COPY = "ai.training.import.copy"
        const val IMPORT_MODE_REFERENCE = "ai.training.import.reference"
        const val IMPORT_LICENSE = "ai.training.import.license"
        const val IMPORT_CONVERT = "ai.training.import.convert"
        const val IMPORT_CONFIRM = "ai.training.import.confirm"

        /** Chat reply rating prefix. */
        const val RATE_REPLY_PREFIX = "ai.training.rateReply."
    }

    /**
     * Mostly per-row prefixes, all completed by the same model id. For id "m1", the row, convert
     * and chat tags are "ai.models.row.m1", "ai.models.convert.m1" and "ai.models.chat.m1". They
     * stay separate from Training's JOB_CHAT_PREFIX values because the stems differ.
     */
    object Models {
        const val REGISTRY = "ai.models.registry"
        const val IMPORT = "ai.models.import"
        const val ROW_PREFIX = "ai.models.row."
        const val CONVERT_PREFIX = "ai.models.convert."
        const val RETRAIN_PREFIX = "ai.models.retrain."
        const val COMPARE_PREFIX = "ai.models.compare."
        const val CHAT_PREFIX = "ai.models.chat."
        const val REHASH_PREFIX = "ai.models.rehash."
        const val LINEAGE_PREFIX = "ai.models.lineage."
        /**
         * A fixed tag with no id appended, so if a screen shows the notice more than once, tests
         * will find several nodes carrying the same tag.
         */
        const val QUARANTINE_NOTICE = "ai.models.quarantined"
    }
}
