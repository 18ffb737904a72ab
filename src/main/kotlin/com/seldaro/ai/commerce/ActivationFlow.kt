package com.seldaro.ai.commerce

// ── Activation gate + completion routing ──

/** Pure: Done if agent on; Activate if not provisioned; else the step after the furthest one reached. */
fun resolveActivationStep(
    isProvisioned: Boolean,
    isAgentOn: Boolean,
    furthest: ActivationStep,
): ActivationStep = when {
    // A running agent wins even if not provisioned, so this check must stay first.
    isAgentOn -> ActivationStep.Done
    !isProvisioned -> ActivationStep.Activate
    else -> when (furthest) {
        ActivationStep.Activate -> ActivationStep.Preview
        // A flow that reached Done while the agent is off again resumes at TurnOn instead of
        // ending.
        ActivationStep.Done -> ActivationStep.TurnOn
        else -> furthest
    }
}

/** Onboard whenever the agent is off (incl. post-activation). */
fun shouldShowActivationOnboarding(isAgentOn: Boolean): Boolean = !isAgentOn

// ── Summary → SummaryStrip tiles + hero ──

/**
 * Pure: maps the wide [CommerceAgentSummary] into the live tiles
 * (orders handled · waiting for you · now under management · held for approval), the
 * estimated-hours-saved cell, and the plain-language hero + optional trend line. A zero-activity
 * window reads "Nothing yet".
 */
fun buildSummaryDisplay(summary: CommerceAgentSummary): SummaryDisplay {
    // Estimated minutes and the trend delta are not counted, so minutes alone still read as
    // "Nothing yet".
    val noActivity = summary.ordersHandled == 0L && summary.actionsExecuted == 0L &&
        summary.actionsPending == 0L && summary.autoMovedMinor == 0L && summary.heldForApprovalMinor == 0L
    // Any unrecognised window falls back to "week".
    val windowWord = when (summary.window.lowercase()) {
        "24h" -> "day"
        "7d" -> "week"
        "30d" -> "month"
        else -> "week"
    }
    val hero = if (noActivity) {
        "Nothing yet — your agent will start working once you turn on a trigger."
    } else {
        buildString {
            append("This $windowWord your agent handled ")
            append(summary.ordersHandled)
            append(if (summary.ordersHandled == 1L) " order · " else " orders · ")
            append(formatEstHours(summary.estMinutesSaved))
            append(" · ")
            append(formatMinor(summary.autoMovedMinor))
            append(" under management · ")
            append(summary.actionsPending)
            append(if (summary.actionsPending == 1L) " waiting for you" else " waiting for you")
        }
    }
    val delta = summary.prevWindowComparison?.actionsExecutedDelta
    val trendLabel = when {
        // A zero change shows no trend line rather than "+0".
        delta == null || delta == 0L -> null
        delta > 0L -> "+$delta vs last $windowWord"
        else -> "$delta vs last $windowWord"
    }
    return SummaryDisplay(
        ordersHandled = summary.ordersHandled,
        actionsPending = summary.actionsPending,
        autoMovedMinor = summary.autoMovedMinor,
        heldForApprovalMinor = summary.heldForApprovalMinor,
        estHoursSavedLabel = formatEstHours(summary.estMinutesSaved),
        isEmpty = noActivity,
        heroSentence = hero,
        trendLabel = trendLabel,
        trendIsUp = (delta ?: 0L) > 0L,
    )
}

/** Minutes → "~NNm est." or "~H.Hh est.". */
fun formatEstHours(minutes: Long): String = when {
    // Negative minutes read as zero.
    minutes <= 0L -> "~0m est."
    minutes < 60L -> "~${minutes}m est."
    else -> "~${(minutes / 60.0).let { hours ->
        val rounded10 = (hours * 10).toLong()
        val whole = rounded10 / 10
        val frac = rounded10 % 10
        if (frac == 0L) "$whole" else "$whole.$frac"
    }}h est."
}
