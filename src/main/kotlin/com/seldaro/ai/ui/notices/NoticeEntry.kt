package com.seldaro.ai.ui.notices

/**
 * An open-source license notice: the dependency name, version, license tag, and a
 * link to the project.
 */
data class NoticeEntry(
    val name: String,
    val version: String = "",
    val license: String = "",
    val projectUrl: String = "",
)
