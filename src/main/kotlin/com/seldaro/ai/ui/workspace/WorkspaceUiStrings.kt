package com.seldaro.ai.ui.workspace

/**
 * Strings for the workspace creation flow (type select + details +
 * completion).
 */
data class WorkspaceUiStrings(
    val typeTitle: String = "What kind of workspace is this?",
    val typeSubtitle: String = "We'll tailor your AI defaults based on the answer.",
    val typeContinue: String = "Continue",
    val typeLoadFailed: String = "Couldn't load workspace types. Tap to retry.",

    val detailsTitle: String = "Set up your workspace",
    val detailsSubtitle: String = "You can change this later from settings.",
    val nameLabel: String = "Workspace name",
    val nameHint: String = "e.g. Acme Research Lab",
    val emailLabel: String = "Contact email",
    val emailHint: String = "you@example.com",
    val mobileLabel: String = "Phone (optional)",
    val detailsContinue: String = "Create workspace",

    val errorNameRequired: String = "Workspace name is required.",
    val errorEmailInvalid: String = "Please enter a valid email address.",
    val errorCreateFailed: String = "Couldn't create the workspace. Try again.",

    val completeTitle: String = "Workspace ready!",
    val completeSubtitle: String = "Your AI workspace is configured.",
    val completeAction: String = "Open workspace",

    val back: String = "Back",
)
